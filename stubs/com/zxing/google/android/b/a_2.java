// Stand-in for the QR capture fork's capture handler (com.zxing.google, not served), under the
// names its caller uses. The camera is a device and is not rebuilt, so captures come here as
// messages, as the fork's decode thread would send them: DECODE with a frame (a Bitmap), which
// the served zxing core decodes, or DECODE_SUCCEEDED with a decoded result (com.zxing.google.l).
// A decoded code goes to the screen; a frame without one only redraws the viewfinder.
package com.zxing.google.android.b;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.zxing.google.l;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public final class a_2 extends Handler {

    public static final int DECODE = 1;
    public static final int DECODE_SUCCEEDED = 2;

    private final com.zxing.google.android.c.a_2 screen;
    private final MultiFormatReader reader = new MultiFormatReader();
    private boolean quit;

    public a_2(com.zxing.google.android.c.a_2 screen, Vector<com.zxing.google.a_2> decodeFormats, String characterSet) {
        super(Looper.getMainLooper());
        this.screen = screen;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            List<BarcodeFormat> formats = new ArrayList<>();
            for (com.zxing.google.a_2 format : decodeFormats) {
                formats.add(format.getFormat());
            }
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);
        screen.d();
    }

    @Override
    public void handleMessage(Message message) {
        if (quit) {
            return;
        }
        if (message.what == DECODE_SUCCEEDED) {
            screen.a((l) message.obj);
        } else if (message.what == DECODE) {
            l result = decode((Bitmap) message.obj);
            if (result != null) {
                screen.a(result);
            } else {
                screen.d();
            }
        }
    }

    /** Stops the capture: messages that come later are dropped. */
    public void a() {
        quit = true;
        removeMessages(DECODE);
        removeMessages(DECODE_SUCCEEDED);
    }

    private l decode(Bitmap frame) {
        int[] pixels = new int[frame.getWidth() * frame.getHeight()];
        frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(frame.getWidth(), frame.getHeight(), pixels);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            return new l(result.getText(), new com.zxing.google.a_2(result.getBarcodeFormat()));
        } catch (NotFoundException e) {
            return null;
        } finally {
            reader.reset();
        }
    }
}
