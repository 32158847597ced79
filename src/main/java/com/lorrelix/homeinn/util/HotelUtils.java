/*
 * Static helpers for distance and coordinate maths, date arithmetic and formatting, text masking
 * and HTML parsing, drawing a map price-tag bitmap, flattening booking ticket groups, checking 15-
 * and 18-digit ID numbers, promotion display checks, RSA encryption with an embedded public key,
 * member-field copying, and package and display queries. Each public method is an independent
 * entry point. isValidIdCard chains to computeCheckCode and isValidBirthDate, and sameDates chains
 * to isSameDay. The only mutable shared state is the static idDigits buffer, which
 * computeCheckCode fills and then reads within one call. The promotion and message checks read
 * AppPreferences and MessageDao, so those must be ready before calling them.
 */
package com.lorrelix.homeinn.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Html;
import android.text.Spanned;
import android.view.Display;
import android.view.WindowManager;

import com.alipay.Base64;
import com.ta.utdid2.device.UTDevice;
import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.db.MessageDao;
import com.lorrelix.homeinn.model.BookingInfo;
import com.lorrelix.homeinn.model.BuildingInfo;
import com.lorrelix.homeinn.model.City2;
import com.lorrelix.homeinn.model.LandingInfo;
import com.lorrelix.homeinn.model.MemberInfo;
import com.lorrelix.homeinn.model.Room;
import com.lorrelix.homeinn.model.Ticket;
import com.lorrelix.homeinn.model2.PoiInfo;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * All members are static, so callers use the class name and never need an instance.
 */
public final class HotelUtils {

    /**
     * Check characters indexed by (weighted digit sum % 11); index 2 is 'X', so a sum of 35 gives
     * 35 % 11 = 2 and check 'X'.
     */
    private static final char[] checkCodes = new char[]{'1', '0', 'X', '9', '8',
            '7', '6', '5', '4', '3', '2'};
    /**
     * Weights applied to the first 17 ID digits; the loops read only indexes 0 to 16 of the 18
     * entries.
     */
    private static final int[] idWeights = new int[]{7, 9, 10, 5, 8, 4, 2, 1, 6,
            3, 7, 9, 10, 5, 8, 4, 2, 1};
    /**
     * Scratch array written and then read by computeCheckCode on every call; it is static, so
     * concurrent calls share it.
     */
    private static int[] idDigits = new int[18];

    /**
     * 计算两个经纬坐标的距离（公里）
     */
    public static float distanceKm(double lat1, double lon1, double lat2, double lon2) {

        // Converts latitudes to radians for the haversine formula below; the longitude difference
        // is converted on its own.
        double radLat1 = lat1 * Math.PI / 180;
        double radLat2 = lat2 * Math.PI / 180;

        double a = radLat1 - radLat2;
        double b = (lon1 - lon2) * Math.PI / 180;
        // Haversine central angle in radians: 2·asin(sqrt(sin²(Δlat/2) + cos lat1·cos
        // lat2·sin²(Δlon/2))).
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos
                (radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));

        // Scales the angle by the sphere radius 6378137, giving metres, because the next steps
        // divide by 1000 to reach kilometres.
        s = s * 6378137;
        // Math.round returns a long and the divisor is a long, so this is integer division that
        // keeps whole metres only: 1234.5678 m → round(12345678) / 10000 = 1234 → 1.234 km.
        s = Math.round(s * 10000) / 10000L;
        s = s / 1000;
        return (float) s;
    }

    public static String formatDate(Calendar calendar, String format) {
        // A new formatter is built on every call with the default locale; any pattern such as
        // "yyyy-MM-dd" is applied to the calendar's instant.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(calendar.getTime());
    }

    public static int daysBetween(Calendar earlyDate, Calendar laterDate) {
        // Divides the millisecond gap by one day and truncates toward zero, so a 36-hour gap gives
        // 1 and a later earlyDate gives a negative count.
        return (int) ((laterDate.getTimeInMillis() - earlyDate.getTimeInMillis
                ()) / (1000 * 60 * 60 * 24));
    }

    /**
     * 判读时间数组是否重合
     */
    public static boolean sameDates(Calendar[] one, Calendar[] two) {
        // True only when both arrays exist, both hold exactly three entries, and each pair of
        // entries falls on the same calendar day; a null entry makes its pair, and so the whole
        // result, false.
        return one != null && two != null && one.length == 3 &&
                two.length == 3 && isSameDay(one[0], two[0]) && isSameDay(one[1],
                two[1]) && isSameDay(one[2], two[2]);
    }

    /**
     * 判断是否是同一天
     */
    private static boolean isSameDay(Calendar day1, Calendar day2) {
        boolean retVal = false;
        if (day1 != null && day2 != null) {
            // Same year plus same day-of-year identifies one date, whatever the time of day.
            retVal = (day1.get(Calendar.YEAR) == day2.get(Calendar.YEAR))
                    && (day1.get(Calendar.DAY_OF_YEAR) == day2
                    .get(Calendar.DAY_OF_YEAR));
        }
        return retVal;
    }

    /**
     * html解析
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String str) {
        // API 24 and later need an explicit mode, and COMPACT is used there; older versions fall
        // back to the single-argument call.
        if (Build.VERSION.SDK_INT >= 24) {
            return Html.fromHtml(str, Html.FROM_HTML_MODE_COMPACT);
        } else {
            return Html.fromHtml(str);
        }

    }

    /**
     * 将指定区间加掩码显示
     */
    public static String maskRange(int start, int end, String source) {
        int sourcLen = source.length();

        // Returns the input unchanged when the range is empty, inverted, negative at the start, or
        // begins past the end of the string.
        if (start >= sourcLen || end <= start || start < 0) {
            return source;
        }

        // Clamps an end beyond the string so that substring(end) below yields "" instead of
        // throwing.
        if (end >= sourcLen) {
            end = sourcLen;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(source.substring(0, start));
        // One '*' per masked character keeps the length unchanged, for example maskRange(2, 5,
        // "abcdefg") → "ab***fg".
        for (int i = start; i < end; i++) {
            sb.append("*");
        }

        sb.append(source.substring(end));

        return sb.toString();
    }

    public static int dayCountFrom(String start, String end) {
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd");
        try {
            Date dt1 = formatter.parse(start);
            Date dt2 = formatter.parse(end);
            long diff = dt2.getTime() - dt1.getTime();
            // Whole days between two "yyyy-MM-dd" strings, truncated toward zero; a later start
            // gives a negative value.
            return (int) (diff / (1000 * 60 * 60 * 24));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A parse failure falls through to 1, so callers always get at least a one-day span.
        return 1;
    }

    public static int dayCountFromSafe(String start, String end) {
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd");
        try {
            Date dt1 = formatter.parse(start);
            Date dt2 = formatter.parse(end);
            long diff = dt2.getTime() - dt1.getTime();
            return (int) (diff / (1000 * 60 * 60 * 24));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Same calculation as dayCountFrom, except that a parse failure yields 0.
        return 0;
    }

    /**
     * 产生酒店价格标签图标
     */
    @SuppressWarnings("deprecation")
    public static Bitmap createPriceTag(Context context, String borderColor, int price, boolean hasMemberPrice) {

        // Every size comes from dimension resources in pixels, so the tag scales with screen
        // density; tagHeight includes the pointer below the body of height contentHeight.
        int tagWidth = context.getResources().getDimensionPixelSize(R.dimen.hotel_tag_width);
        int tagHeight = context.getResources().getDimensionPixelSize(R.dimen.hotel_tag_height);

        int pointWidth = context.getResources().getDimensionPixelSize(R.dimen.hotel_point_width);

        int contentHeight = context.getResources().getDimensionPixelSize(R.dimen.hotel_content_height);

        int priceTextSize = context.getResources().getDimensionPixelSize(R.dimen.normal_text_size);
        int smallTextSize = context.getResources().getDimensionPixelSize(R.dimen.small_text_size);

        Paint priceTextPaint = new Paint();
        priceTextPaint.setColor(Color.parseColor("#ffffff"));
        priceTextPaint.setAntiAlias(true);
        priceTextPaint.setTextSize(priceTextSize);

        Paint smallTextPaint = new Paint();
        smallTextPaint.setColor(Color.parseColor("#ffffff"));
        smallTextPaint.setAntiAlias(true);
        smallTextPaint.setTextSize(smallTextSize);

        Bitmap image = Bitmap.createBitmap(tagWidth, tagHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        // The border colour string is parsed only for member prices; Color.parseColor throws on a
        // malformed string, and in every other case the theme colour resource is used.
        if (hasMemberPrice && borderColor != null) {
            paint.setColor(Color.parseColor(borderColor));
        } else {
            paint.setColor(ResourcesCompat.getColor(context.getResources(), R.color.full_map_color, context.getTheme()));
        }

        Path path = new Path();
        RectF rectF = new RectF();
        rectF.set(0, 0, tagWidth, contentHeight);
        // Body is a rounded rectangle of height contentHeight whose corner radius is half the full
        // tag height.
        path.addRoundRect(rectF, tagHeight / 2.0f, tagHeight / 2.0f, Path.Direction.CW);
        // Adds a triangle whose tip is the bottom-centre of the bitmap and whose base, pointWidth
        // wide, sits on the bottom edge of the body, so the tag points at its map location.
        path.moveTo(tagWidth / 2, tagHeight);
        path.lineTo(tagWidth / 2 + pointWidth / 2, contentHeight);
        path.lineTo(tagWidth / 2 - pointWidth / 2, contentHeight);
        path.close();
        canvas.drawPath(path, paint);

        String content;
        if (price < 0) {
            // A negative price means there is no price, and the placeholder label is shown instead
            // of a formatted price.
            content = context.getString(R.string.label_no_content);
        } else {
            content = context.getString(R.string.label_map_price_tag, price);
        }
        int startY;
        if (price < 0) {
            // Centres the text vertically by its size; for example contentHeight 40 and text size
            // 14 give a baseline at 13 + 14 = 27.
            startY = (contentHeight - priceTextSize) / 2 + priceTextSize;
            // Horizontal centring measures the label without its first and last characters, so
            // those characters extend past the centred width.
            int priceWidth = (int) priceTextPaint.measureText(content.substring(1, content.length() - 1));
            int startX = (tagWidth - priceWidth) / 2;
            canvas.drawText(content, startX, startY, priceTextPaint);
        } else {
            startY = (contentHeight - smallTextSize) / 2 + smallTextSize;
            // The formatted price is split so that its last two characters are drawn in the
            // smaller paint; the string must therefore hold at least two characters.
            int priceTextLength = (int) priceTextPaint.measureText(content.substring(0, content.length() - 2));
            int priceSignLength = (int) smallTextPaint.measureText(content.substring(content.length() - 2, content.length()));
            canvas.drawText(content.substring(0, content.length() - 2), (tagWidth - priceTextLength - priceSignLength) / 2, startY, priceTextPaint);
            // The suffix starts where the large text ends, so the two pieces together are centred
            // as one run of width priceTextLength + priceSignLength.
            canvas.drawText(content.substring(content.length() - 2, content.length()), (tagWidth - priceTextLength - priceSignLength) / 2 + priceTextLength, startY, smallTextPaint);
        }

        return image;
    }

    public static double randomUnit() {
        // Returns a value in [0, 1) from Math.random.
        return Math.random();
    }

    /**
     * 按 code 判断是否相同
     */
    public static boolean isSameHotel(City2 first, City2 second) {
        // Two City2 objects match only by code; null on either side gives false.
        return first != null && second != null && first.getCode().equals(second.getCode());
    }

    public static ArrayList<String> extractDates(List<BookingInfo.DateTickets> datedGroups) {
        ArrayList<String> items = new ArrayList<>();
        for (BookingInfo.DateTickets group : datedGroups) {
            items.add(group.getDate());
        }
        // An empty input list yields null instead of an empty list, so callers must check for
        // null.
        return (items.size() > 0) ? items : null;
    }

    public static HashMap<String, String[]> groupTicketNos(List<BookingInfo.DateTickets> datedGroups) {
        HashMap<String, String[]> items = new HashMap<>();
        for (BookingInfo.DateTickets group : datedGroups) {
            String[] ticketGroup = new String[group.getTickets().length];
            for (int i = 0; i < group.getTickets().length; i++) {
                ticketGroup[i] = group.getTickets()[i].getTicket_no();
            }
            // Each date maps to its ticket numbers in the original order; a repeated date
            // overwrites the earlier entry.
            items.put(group.getDate(), ticketGroup);
        }
        return (items.size() > 0) ? items : null;
    }

    public static HashMap<String, Ticket> collectTickets(List<BookingInfo.DateTickets> datedGroups) {
        HashMap<String, Ticket> tickets = new HashMap<>();
        for (BookingInfo.DateTickets group : datedGroups) {
            for (Ticket t : group.getTickets()) {
                // Each ticket is rebuilt from five fields into a new Ticket, so changes to the
                // map's values do not reach the booking data; other fields are left unset.
                Ticket copy = new Ticket();
                copy.setTicket_no(t.getTicket_no());
                copy.setPrice(t.getPrice());
                copy.setStart_date(t.getStart_date());
                copy.setEnd_date(t.getEnd_date());
                copy.setTicket_name(t.getTicket_name());
                // Keyed by ticket number, so a number repeated across dates keeps only the last
                // copy; an empty input gives an empty map, not null.
                tickets.put(copy.getTicket_no(), copy);
            }
        }
        return tickets;
    }

    /**
     * 判断身份证是否有效
     *
     * @param idNumber 身份证号码
     * @return true：是，false：否
     */
    public static boolean isValidIdCard(final String idNumber) {
        String id = idNumber;

        // Only lengths 15 and 18 are checked; every other length, and null handled nowhere, ends
        // in false or a NullPointerException respectively.
        if (id.length() == 15 || id.length() == 18) {
            if (id.length() == 15) {
                if (!Pattern.compile("[0-9]*").matcher(id).matches()) {
                    return false;
                }
                // A 15-digit number is widened to 17 digits by inserting "19" after the six-digit
                // prefix, then completed with its own computed check character, so for 15-digit
                // input the check-code comparison below always passes and validity rests on the
                // digits and the birth date.
                String id17 = id.substring(0, 6) + "19" + id.substring(6,
                        15);
                id = id17 + computeCheckCode(id17);
            }

            // The first 17 characters must all be digits; the 18th may be a digit or X.
            String id17 = id.substring(0, 17);

            String reg = "[0-9]*";
            Pattern pattern = Pattern.compile(reg);
            Matcher matcher = pattern.matcher(id17);
            if (matcher.matches()) {
                // Digits 7 to 14 are read as yyyy, MM and dd and passed as separate strings.
                String birth = id17.substring(6, 10) + "-"
                        + id17.substring(10, 12) + "-"
                        + id17.substring(12, 14);
                // An invalid birth date skips the checksum and falls through to false.
                if (isValidBirthDate(birth.substring(0, 4), birth.substring(5,
                        7), birth.substring(8))) {
                    int sum = 0;

                    try {
                        for (int i = 0; i < 17; i++) {
                            int n = Integer.parseInt(String.valueOf(id17.charAt(i)));
                            sum += n * idWeights[i];
                        }
                    } catch (NumberFormatException e) {
                        return false;
                    }

                    // The weighted sum modulo 11 picks the expected check character from
                    // checkCodes.
                    int check = sum % 11;
                    String checkCodeStr = "" + checkCodes[check];

                    // equalsIgnoreCase lets a lowercase x match the expected 'X'.
                    return (id17 + checkCodeStr).equalsIgnoreCase(id);
                }
            }
        }

        // Reached for a wrong length, non-digit characters in the first 17, or a rejected birth
        // date.
        return false;
    }

    private static String computeCheckCode(String id) {
        String id17 = id;

        // Accepts 17 or 18 characters, dropping an 18th check character before summing.
        if (id17.length() == 18) {
            id17 = id.substring(0, 17);
        }

        if (id17.length() == 17) {
            int sum = 0;

            // Each character must be a digit, otherwise Integer.parseInt throws
            // NumberFormatException to the caller; isValidIdCard only passes strings it has
            // already matched against digits.
            for (int i = 0; i < 17; i++) {
                String k = id17.substring(i, i + 1);
                idDigits[i] = Integer.parseInt(k);
            }

            for (int i = 0; i < 17; i++) {
                sum = sum + idWeights[i] * idDigits[i];
            }

            int result = sum % 11;

            // Result 2 returns "X" explicitly, the same value as checkCodes[2].
            if (result == 2) {
                return "X";
            } else {
                return String.valueOf(checkCodes[result]);
            }

        }

        // Any length other than 17 or 18 returns checkCodes[0], which is "1".
        return String.valueOf(checkCodes[0]);
    }

    private static boolean isValidBirthDate(String theYear, String theMonth,
                                            String theDay) {
        GregorianCalendar currentTime = new GregorianCalendar();

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // Rejects a year more than 150 years before the current one, and any date after now.
            if (!(currentTime.get(Calendar.YEAR)
                    - Integer.parseInt(theYear) > 150
                    || currentTime.getTime().getTime()
                    - formatter.parse(theYear + "-" + theMonth + "-"
                    + theDay).getTime() < 0)) {
                // Month must be 1 to 12 and day 1 to 31; the day is not checked against the length
                // of its month.
                if (Integer.parseInt(theMonth) <= 12
                        && Integer.parseInt(theMonth) != 0) {
                    if (Integer.parseInt(theDay) <= 31
                            && Integer.parseInt(theDay) != 0) {
                        return true;
                    }
                }
            }
        } catch (ParseException e) {
            // An unparseable date is logged and ends in false, the same result as a
            // NumberFormatException.
            e.printStackTrace();
        } catch (NumberFormatException e) {
            return false;
        }

        return false;
    }

    public static boolean isPromoActive(LandingInfo info) {
        boolean timeOk = false;
        boolean showTypeOk = false;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.CHINA);
        try {
            // Both bounds use "yyyy-MM-dd HH:mm:ss" with Locale.CHINA; a parse failure leaves
            // timeOk false, which hides the promotion.
            long startTimestamp = sdf.parse(info.getStart_time()).getTime();
            long endTimestamp = sdf.parse(info.getEnd_time()).getTime();

            long curTime = System.currentTimeMillis();
            // Both bounds are exclusive, so the exact start or end millisecond does not count.
            if (curTime > startTimestamp && curTime < endTimestamp) {
                timeOk = true;
            }
        } catch (ParseException e1) {
            e1.printStackTrace();
        }

        // "OLO" shows only while the landing_olo preference is false. This method only reads that
        // flag.
        if (info.getShow_type().equals("OLO")) {
            if (!AppPreferences.prefs.getBoolean("landing_olo", false)) {
                showTypeOk = true;
            }
        } else if (info.getShow_type().equals("DOT")) {
            // 检查一下每日提醒是否打开, 不用重复打扰用户
            SimpleDateFormat daySdf = new SimpleDateFormat("yyyy-MM-dd",
                    Locale.CHINA);
            // "DOT" shows at most once per day: it passes when the stored landing_day string
            // differs from today's "yyyy-MM-dd".
            String toDays = daySdf.format(new Date());
            String shownDay = AppPreferences.prefs.getString("landing_day", "");
            if (!shownDay.equals(toDays)) {
                showTypeOk = true;
            }
        } else {
            // Any other show type passes the display check, leaving only the time window.
            showTypeOk = true;
        }

        // Both the time window and the show-type rule must pass.
        if (!timeOk || !showTypeOk) {
            return false;
        }
        return true;
    }

    public static String rsaEncrypt(String content) {
        String encodedBase64 = null;
        try {
            // The public key is an embedded Base64 X.509 SubjectPublicKeyInfo, decoded on every
            // call.
            byte[] publicKey = Base64
                    .decode("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAzlMwEFzGfClbZYzFaGtFZWA6CouAM7FiFbTD/HN4lRjZ6whi08ZfUgAv9x6LTNIuUHkeuo4YmLaaXjKRtzFFZn13IYxSVp3poBLohnfqNwkksFs5OyLCfs2XyPjygo1ZMgqqbHRlrTKE8vFRMAJX3GvuhFr1ww6c7UTJyt3h49GuvMMdTt4uRxV6Ee+UfzB62Q3ajyDlt4zWthBmAsuPSDz5eivt2yG1yGfQRwr6o7DWpfDZgivRegtre5NOqfbNGq+NiUFtzO7zAtkzcFEnGdLN9MCw3VvmmH7DlyxurYP2uk7sVKafjk9X1j5JYxjWfivue9uvoeDE0mjadFkKowIDAQAB");

            X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(
                    publicKey);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicK = keyFactory.generatePublic(x509EncodedKeySpec);
            // PKCS#1 v1.5 padding in ECB mode encrypts a single block, so content longer than the
            // key allows makes doFinal throw and the method return null.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, publicK);
            // getBytes uses the platform default charset, so the bytes encrypted depend on the
            // device setting.
            byte[] result = cipher.doFinal(content.getBytes());
            encodedBase64 = Base64.encode(result);
            // Replaces '+' with '-' and '/' with '_' for a URL-friendly form; '=' padding is kept.
            encodedBase64 = encodedBase64.replaceAll("\\+", "-");
            encodedBase64 = encodedBase64.replaceAll("/", "_");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null means that key setup, encryption or encoding failed; the exception is only printed.
        return encodedBase64;
    }

    public static String rsaDecrypt(String content) {
        String decoded = null;
        try {
            byte[] publicKey = Base64
                    .decode("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAzlMwEFzGfClbZYzFaGtFZWA6CouAM7FiFbTD/HN4lRjZ6whi08ZfUgAv9x6LTNIuUHkeuo4YmLaaXjKRtzFFZn13IYxSVp3poBLohnfqNwkksFs5OyLCfs2XyPjygo1ZMgqqbHRlrTKE8vFRMAJX3GvuhFr1ww6c7UTJyt3h49GuvMMdTt4uRxV6Ee+UfzB62Q3ajyDlt4zWthBmAsuPSDz5eivt2yG1yGfQRwr6o7DWpfDZgivRegtre5NOqfbNGq+NiUFtzO7zAtkzcFEnGdLN9MCw3VvmmH7DlyxurYP2uk7sVKafjk9X1j5JYxjWfivue9uvoeDE0mjadFkKowIDAQAB");

            X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(
                    publicKey);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicK = keyFactory.generatePublic(x509EncodedKeySpec);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
            cipher.init(Cipher.DECRYPT_MODE, publicK);
            // Reverses the character substitution from rsaEncrypt, then Base64-decodes and runs
            // the cipher in decrypt mode with the same embedded key.
            byte[] result = cipher.doFinal(Base64.decode(content.replaceAll
                    ("-", "\\+").replaceAll("_", "/")));
            // Converts with the platform default charset; any failure leaves the result null.
            decoded = new String(result);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return decoded;
    }

    public static MemberInfo copyMemberFields(MemberInfo target,
                                              MemberInfo source, int type) {
        // With a null target a new MemberInfo is created and filled; otherwise the given target is
        // updated in place and returned. source must not be null.
        if (target == null) {
            target = new MemberInfo();
        }

        // Type 0 copies profile, level, growth and balance fields; type 1 copies the trade
        // statistics counts; any other type copies nothing and returns the target unchanged.
        if (type == 0) {
            // 基本信息
            target.setCode(source.getCode());
            target.setCtf_code(source.getCtf_code());
            target.setEmail(source.getEmail());
            target.setPhone(source.getPhone());
            target.setName(source.getName());
            target.setAuth_token(source.getAuth_token());
            target.setAccount_level(source.getAccount_level());
            target.setAccount_desc(source.getAccount_desc());
            target.setNext_account_desc(source.getNext_account_desc());
            target.setNext_level_nights(source.getNext_level_nights());
            target.setDown_days_left(source.getDown_days_left());
            target.setDown_expire_date(source.getDown_expire_date());
            target.setScore_speed_times(source.getScore_speed_times());
            target.setGrowth_value(source.getGrowth_value());
            target.setKeep_level_growth_value(source.getKeep_level_growth_value
                    ());
            target.setLevel_up_growth_value(source.getLevel_up_growth_value());
            target.setPoints(source.getPoints());
            target.setRed_packet(source.getRed_packet());
            target.setBalance(source.getBalance());
            target.setB_points(source.getB_points());
            target.setGift_switch(source.getGift_switch());
            target.setTags(source.getTags());
        } else if (type == 1) {
            // 会员交易统计
            target.setNot_check_in(source.getNot_check_in());
            target.setNot_comment(source.getNot_comment());
            target.setCarbon_points(source.getCarbon_points());
            target.setCoupon_num(source.getCoupon_num());
            target.setYx_cop(source.getYx_cop());
            target.setYx_bre(source.getYx_bre());
            target.setUnion_num(source.getUnion_num());
            target.setChecked_in(source.getChecked_in());
        }

        return target;
    }

    public static String getMetaData(Context context, String key) {
        ApplicationInfo ai = null;
        try {
            // Meta-data are read from the application's own manifest entry through the application
            // context.
            ai = context.getApplicationContext().getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Missing package info or an absent meta-data bundle gives "", while a key that is not in
        // the bundle gives null from Bundle.getString.
        String value = "";
        if (ai != null && ai.metaData != null) {
            value = ai.metaData.getString(key);
        }

        return value;
    }

    /**
     * 2016年活动时间段检查
     */
    public static boolean isPromoPeriod() {
        Calendar calendar = Calendar.getInstance();
        // True only in one hard-coded year; the second clause holds for every valid date in month
        // indexes 0 to 5, so the January clause adds no extra days.
        return calendar.get(Calendar.YEAR) == 2016 &&
                ((calendar.get(Calendar.MONTH) == 0 && calendar.get(Calendar
                        .DATE) >= 18 && calendar.get(Calendar.DATE) <= 31) ||
                        (calendar.get(Calendar.MONTH) <= 5 && calendar.get
                                (Calendar.DATE) > 0 && calendar.get(Calendar
                                .DATE) <= 31));
    }

    /**
     * 检查默认（"0"）或当前用户 code 对应的记录
     */
    public static boolean hasFavorite(Context context) {
        boolean has = false;

        // A null context yields false without any database access.
        if (context != null) {
            MessageDao messageDao = new MessageDao(context);
            MemberInfo userInfo = AppPreferences.loadUserData();
            // Checks the shared code "0" first and the logged-in member's code only if needed; no
            // logged-in member means only "0" is checked.
            if (messageDao.hasNoUnread("0") || (userInfo != null && messageDao
                    .hasNoUnread(userInfo.getCode()))) {
                has = true;
            }
        }

        return has;
    }

    public static boolean hasRecord(Context context, String code) {
        // Opens a new MessageDao on every call and returns its hasNoUnread result for the given
        // code.
        return new MessageDao(context).hasNoUnread(code);
    }

    /**
     * 火星->国测局->百度
     */
    public static PoiInfo gcjToBaidu(PoiInfo data) {
        // The result is built with new PoiInfo(data), and only its longitude and latitude are
        // overwritten below; the input's fields are read but not assigned here.
        PoiInfo value = new PoiInfo(data);

        double x = data.longitude;
        double y = data.latitude;

        // Treats (longitude, latitude) as a point, takes its radius and angle, and adds small sine
        // and cosine terms of the other coordinate to each.
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * 52.35987755982988);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * 52.35987755982988);

        // Converts back to Cartesian form and adds fixed offsets to each axis.
        value.longitude = (z * Math.cos(theta) + 0.0065);
        value.latitude = (z * Math.sin(theta) + 0.006);

        return value;
    }

    public static boolean isAmapInstalled(Context context) {
        PackageInfo packageInfo = null;
        try {
            // getPackageInfo throws NameNotFoundException when the named package is absent; the
            // exception is swallowed, so the null packageInfo yields false.
            packageInfo = context.getPackageManager().getPackageInfo(
                    "com.autonavi.minimap", 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        return packageInfo != null;
    }

    public static boolean isBaiduMapInstalled(Context context) {
        PackageInfo packageInfo = null;
        try {
            // Same presence test as isAmapInstalled, for a different package name.
            packageInfo = context.getPackageManager().getPackageInfo(
                    "com.baidu.BaiduMap", 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        return packageInfo != null;
    }

    public static boolean isAlipayInstalled(Context context) {
        PackageInfo packageInfo = null;
        try {
            // Same presence test as isAmapInstalled, for a different package name.
            packageInfo = context.getPackageManager().getPackageInfo(
                    "com.eg.android.AlipayGphone", 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        return packageInfo != null;
    }

    public static List<Room> buildRoomList(BuildingInfo info) {
        List<Room> rooms = new ArrayList<>();

        // A null info or an empty rooms array gives an empty list, never null.
        if (info != null && info.getRooms().length != 0) {
            String[] selected = info.getRoom_codes();
            // Sorts the room-code array in place, because Arrays.binarySearch below needs sorted
            // input.
            Arrays.sort(selected);

            for (int i = 0; i < info.getRooms().length; i++) {
                Room room = new Room();
                BuildingInfo.Room data = info.getRooms()[i];
                room.set_id(i);
                room.setBuilding(data.getBuilding());
                room.setFloor(data.getFloor());
                room.setNumber(data.getNumber());
                // A room is marked selected when its number is among the room codes; _id is its
                // index in the rooms array.
                room.setSel(Arrays.binarySearch(selected, data.getNumber()) >= 0);
                // Each feature flag is true when its source string is non-empty.
                room.setWindow(data.getWindow().length() > 0);
                room.setSmoking(data.getSmoking().length() > 0);
                room.setDirection(data.getDirection().length() > 0);
                room.setCommunity(data.getCommunity().length() > 0);
                room.setDesp(data.getDescription());
                rooms.add(room);
            }
        }

        return rooms;
    }

    public static String getUtdid(Context context) {
        // Passes the context to UTDevice.getUtdid and returns its device identifier unchanged.
        return UTDevice.getUtdid(context);
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static Point getScreenSize(Context context) {

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point size;
        // Below API 13 the deprecated width and height getters are used; from API 13 on,
        // Display.getSize fills the Point.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            size = new Point(display.getWidth(), display.getHeight());
        } else {
            size = new Point();
            display.getSize(size);
        }

        return size;
    }

    public static String getUserAgent() {
        // The app version is fixed in the format string; the device model and Android release fill
        // the parentheses, giving for example ".../7.0.0 (model; release)".
        return String.format("Homeinns-Android/%1$s (%2$s; %3$s)", "7.0.0", Build.MODEL, Build.VERSION.RELEASE);
    }
}
