/*
 * Static wrapper over one private SharedPreferences file that stores app settings, cached server
 * data and the signed-in member. initOnVersionChange must run first: it sets the shared prefs and
 * editor fields that every other method uses, so any earlier call throws a NullPointerException.
 * Simple values are stored directly, while the member, tag, popup, landing, location and festival
 * objects are Java-serialized and Base64-encoded into strings; their readers give null when the
 * value is empty or cannot be read. All writers share one editor, so any commit also writes edits
 * another method staged without committing.
 */
package com.lorrelix.homeinn.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.lorrelix.homeinn.model.ApiResponse;
import com.lorrelix.homeinn.model.FeedbackItem;
import com.lorrelix.homeinn.model.Hotel;
import com.lorrelix.homeinn.model.LandingInfo;
import com.lorrelix.homeinn.model.MemberInfo;
import com.lorrelix.homeinn.model.UserPrefs;
import com.lorrelix.homeinn.model2.PoiInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public final class AppPreferences {

    /**
     * Set by initOnVersionChange and resetPreferences; package-private, so other classes in this
     * package can read it directly.
     */
    static SharedPreferences prefs;
    /**
     * One editor reused by every writer in this class; an edit staged by one method is written by
     * the next commit or apply made anywhere here.
     */
    private static SharedPreferences.Editor editor;

    /**
     * Load preferences into memory and reset some values if the app version has
     * changed.
     */
    public static void initOnVersionChange(Context c) {
        prefs = c.getSharedPreferences("homeinns_preference", Context.MODE_PRIVATE);
        editor = prefs.edit();

        try {
            // A NameNotFoundException from this lookup is caught below and leaves all stored
            // values untouched.
            int versionNum = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
            // An absent version key reads as 0, so the reset runs on first launch and again
            // whenever the version code changes.
            if (prefs.getInt("version", 0) != versionNum) {
                editor.putBoolean("first_start", false);
                editor.putInt("version", versionNum);
                editor.putBoolean("push_status", true);
                // Default feedback categories in the same JSON shape getFeedback parses into
                // FeedbackItem objects.
                String str = "[{\"advice_items\":[{\"id\":1,\"title\":\"使用过程中闪退\"},{\"id\":2,\"title\":\"功能无法使用\"}],\"desp\":\"闪退 界面 功能异常\",\"id\":1,\"title\":\"App功能\"},{\"advice_items\":[{\"id\":3,\"title\":\"服务\"},{\"id\":4,\"title\":\"卫生\"}],\"desp\":\"服务 卫生  设施\",\"id\":2,\"title\":\"酒店入住体验\"}]";
                editor.putString("feedback", str);

                // setUmToken commits the shared editor, so the version, push and feedback edits
                // staged above are written here, before the user check.
                setUmToken("");
                MemberInfo info = loadUserData();
                // An empty or unreadable member entry reads as null; clearUser then wipes the
                // member, tag and favourites and requests deletion of the push alias.
                if (info == null) {
                    clearUser(c);
                }

                // Writes anything still staged, without blocking; most other writers here use the
                // blocking commit.
                editor.apply();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void setFeedback(FeedbackItem[] feeds) {
        // Replaces the whole stored list; a null array is written as the JSON text null, which
        // getFeedback then reads back as null.
        Gson g = new Gson();
        String str = g.toJson(feeds);
        editor.putString("feedback", str);
        editor.commit();
    }

    public static FeedbackItem[] getFeedback() {
        // An unset key falls back to an empty JSON array, giving a zero-length array rather than
        // null.
        String str = prefs.getString("feedback", "[]");
        Gson g = new Gson();
        return g.fromJson(str, FeedbackItem[].class);
    }

    public static JsonObject getHomeData() {
        Gson g = new Gson();
        // Missing data parses as an empty JsonObject, not null.
        String s = prefs.getString("home_data", "{}");
        return g.fromJson(s, JsonObject.class);
    }

    public static void setHomeData(String homeData) {
        editor.putString("home_data", homeData);
        editor.commit();
    }

    public static String getHistoryLocation() {
        return prefs.getString("history_location", "");
    }

    public static void setHistoryLocation(String historyLocation) {
        editor.putString("history_location", historyLocation);
        editor.commit();
    }

    public static void setCurrentLocation(String currentLocation) {
        editor.putString("current_location", currentLocation);
        editor.commit();
    }

    public static boolean isFirstTravel() {
        return prefs.getBoolean("first_travel", false);
    }

    public static void markFirstTravel() {
        editor.putBoolean("first_travel", true);
        editor.commit();
    }

    public static String getHistoryActivity() {
        return prefs.getString("history_activity", "");
    }

    public static void setHistoryActivity(String historyActivity) {
        editor.putString("history_activity", historyActivity);
        editor.commit();
    }

    public static String getCityVersion() {
        return prefs.getString("city_version", "");
    }

    public static void setCityVersion(String cityVersion) {
        editor.putString("city_version", cityVersion);
        editor.commit();
    }

    public static String getHistoryCityCode() {
        // A missing code is replaced by a fixed default that is also committed, so later reads
        // return it without taking this branch.
        String code = prefs.getString("history_city_code", null);
        if (code == null) {
            // Default city code
            code = "0210";
            editor.putString("history_city_code", code);
            editor.commit();
        }
        return code;
    }

    public static void setHistoryCityCode(String code) {
        editor.putString("history_city_code", code);
        editor.commit();
    }

    public static String getHotelServiceVersion() {
        return prefs.getString("hotel_service_version", "");
    }

    public static String getHotelDefaultService() {
        return prefs.getString("hotel_default_service", "[]");
    }

    public static void setHotelDefaultService(String s) {
        editor.putString("hotel_default_service", s);
        editor.commit();
    }

    public static String getHotelCityService() {
        return prefs.getString("hotel_city_service", "{}");
    }

    public static void setHotelCityService(String s) {
        editor.putString("hotel_city_service", s);
        editor.commit();
    }

    public static void setPushStatus(boolean status) {
        editor.putBoolean("push_status", status);
        editor.commit();
    }

    public static boolean isPushEnabled() {
        return prefs.getBoolean("push_status", true);
    }

    public static String getAuthToken() {
        // Gives an empty string when no member can be loaded; the removal below is only staged on
        // the shared editor.
        String result = "";
        MemberInfo mi = loadUserData();
        if (mi == null) {
            editor.remove("user_data");
        } else {
            result = mi.getAuth_token();
        }
        return result;
    }

    public static void incrementNotCheckIn() {
        // Loads, changes and rewrites the whole serialized member; with no stored member nothing
        // happens.
        MemberInfo mi = loadUserData();
        if (mi != null) {
            mi.setNot_check_in(mi.getNot_check_in() + 1);
            saveUserData(mi);
        }
    }

    public static void decrementNotCheckIn() {
        MemberInfo mi = loadUserData();
        if (mi != null) {
            // Clamped at zero: a count of 1 becomes 0, and a count of 0 would give -1 and is
            // stored as 0.
            int value = mi.getNot_check_in() - 1;
            if (value <= 0) {
                value = 0;
            }
            mi.setNot_check_in(value);
            saveUserData(mi);
        }
    }

    public static MemberInfo getUserData() {
        return loadUserData();
    }

    public static UserPrefs getUserTagForToken(String token) {
        // The local prefs hides the static field here. The stored tag is returned only when its
        // auth token equals the given token exactly; a null token, no stored tag or a tag without
        // a token all give null.
        UserPrefs prefs = loadUserTag();
        return (prefs == null || token == null || prefs.getAuth_token() == null ||
                !prefs.getAuth_token().equals(token)) ? null : prefs;
    }

    public static MemberInfo setUserData(MemberInfo info) {
        // Returns the object it was given, whether or not the write succeeded.
        return saveUserData(info);
    }

    public static ApiResponse.Announcement setPopup(ApiResponse.Announcement ac) {
        return savePopup(ac);
    }

    public static ApiResponse.Announcement getPopup() {
        return loadPopup();
    }

    public static UserPrefs setUserTag(UserPrefs tag) {
        return saveUserTag(tag);
    }

    public static void clearUser(Context c) {
        final PushAgent pa = PushAgent.getInstance(c);

        // The alias code is read before the member is wiped below, so the thread still sees the
        // old code; with no member it is the empty string.
        final String code = loadUserData() == null ? "" : loadUserData().getCode();
        // Alias deletion runs on a new thread and is not awaited; its callback ignores the result
        // and any exception is only printed.
        final Thread t = new Thread() {
            @Override
            public final void run() {
                try {
                    pa.deleteAlias(code, "homeinns", new UTrack.ICallBack() {
                        @Override
                        public final void onMessage(boolean b, String s) {

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();

        // Local data is cleared at once, whether or not the alias deletion has finished or
        // succeeded.
        saveUserData(null);
        saveUserTag(null);
        // Passing null stores an empty favourites string.
        setFavorHotels(null);
    }

    private static MemberInfo saveUserData(MemberInfo tag) {
        if (tag == null) {
            // The empty string marks no member; loadUserData treats it as absent.
            editor.putString("user_data", "");
            editor.commit();
        } else {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ObjectOutputStream o;
            try {
                o = new ObjectOutputStream(b);
                o.writeObject(tag);
                // Flag 0 is Base64.DEFAULT. On an IOException nothing is stored, yet the object is
                // still returned.
                String value = new String(Base64.encode(b.toByteArray(), 0));
                editor.putString("user_data", value);
                editor.commit();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return tag;
    }

    /**
     * Package-private reader used by most member-related methods here; any exception while
     * deserializing, such as a class mismatch, is swallowed and gives null.
     */
    static MemberInfo loadUserData() {
        String json = prefs.getString("user_data", "");
        MemberInfo result = null;
        if (!json.equals("")) {
            byte[] buffer = Base64.decode(json.getBytes(), 0);
            ByteArrayInputStream in = new ByteArrayInputStream(buffer);
            try {
                ObjectInputStream o = new ObjectInputStream(in);
                result = (MemberInfo) o.readObject();
            } catch (Exception e) {
                // Eat it, can't be read
            }
        }
        return result;
    }

    /**
     * Same serialized Base64 scheme as saveUserData, under the popup key.
     */
    private static ApiResponse.Announcement savePopup(ApiResponse.Announcement tag) {
        if (tag == null) {
            editor.putString("popup", "");
            editor.commit();
        } else {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ObjectOutputStream o;
            try {
                o = new ObjectOutputStream(b);
                o.writeObject(tag);
                String value = new String(Base64.encode(b.toByteArray(), 0));
                editor.putString("popup", value);
                editor.commit();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return tag;
    }

    private static ApiResponse.Announcement loadPopup() {
        String json = prefs.getString("popup", "");
        ApiResponse.Announcement result = null;
        if (!json.equals("")) {
            byte[] buffer = Base64.decode(json.getBytes(), 0);
            ByteArrayInputStream in = new ByteArrayInputStream(buffer);
            try {
                ObjectInputStream o = new ObjectInputStream(in);
                result = (ApiResponse.Announcement) o.readObject();
            } catch (Exception e) {
                // Eat it, can't be read
            }
        }
        return result;
    }

    /**
     * Same scheme again, under the user_tag key that getUserTagForToken reads.
     */
    private static UserPrefs saveUserTag(UserPrefs tag) {
        if (tag == null) {
            editor.putString("user_tag", "");
            editor.commit();
        } else {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ObjectOutputStream o;
            try {
                o = new ObjectOutputStream(b);
                o.writeObject(tag);
                String value = new String(Base64.encode(b.toByteArray(), 0));
                editor.putString("user_tag", value);
                editor.commit();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return tag;
    }

    private static UserPrefs loadUserTag() {
        String json = prefs.getString("user_tag", "");
        UserPrefs result = null;
        if (!json.equals("")) {
            byte[] buffer = Base64.decode(json.getBytes(), 0);
            ByteArrayInputStream in = new ByteArrayInputStream(buffer);
            try {
                ObjectInputStream o = new ObjectInputStream(in);
                result = (UserPrefs) o.readObject();
            } catch (Exception e) {
                // Eat it, can't be read
            }
        }
        return result;
    }

    public static String getLoginHistory() {
        return prefs.getString("login_history", "");
    }

    public static void setLoginHistory(String loginHistory) {
        editor.putString("login_history", loginHistory);
        editor.commit();
    }

    public static void setUpdateInfo(String des, boolean needUpdate, boolean mustUpdate) {
        // The three update values are staged together and written in one commit.
        editor.putString("update_des", des);
        editor.putBoolean("need_update", needUpdate);
        editor.putBoolean("must_update", mustUpdate);
        editor.commit();
    }

    public static boolean isNeedUpdate() {
        // False until setUpdateInfo stores a value; isMustUpdate follows the same default.
        return prefs.getBoolean("need_update", false);
    }

    public static boolean isMustUpdate() {
        return prefs.getBoolean("must_update", false);
    }

    public static void setUpdateUrl(String url) {
        editor.putString("update_url", url);
        editor.commit();
    }

    public static String getUpdateUrl() {
        return prefs.getString("update_url", "");
    }

    public static String getUpdateDes() {
        return prefs.getString("update_des", "");
    }

    public static void markPoneActivityShown() {
        editor.putBoolean("pone_activity_status", true);
        editor.commit();
    }

    public static boolean isActivated() {
        return prefs.getBoolean("is_activated", false);
    }

    public static void markActivated() {
        editor.putBoolean("is_activated", true);
        editor.commit();
    }

    public static String getFestivalVersion() {
        // Returned until setFestivalVersion stores a value.
        return prefs.getString("festival_version", "20140000");
    }

    public static void setFestivalVersion(String s) {
        editor.putString("festival_version", s);
        editor.commit();
    }

    public static void setFestivalData(HashMap<String, String[]> holidays) {
        // The map is serialized whole; a failed write leaves the previous data in place.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ObjectOutputStream o;
        try {
            o = new ObjectOutputStream(b);
            o.writeObject(holidays);
            String value = new String(Base64.encode(b.toByteArray(), 0));
            editor.putString("festival_data", value);
            editor.commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    public static HashMap<String, String[]> getFestivalData() {
        // There is no empty check here: with nothing stored the decoded buffer is empty,
        // ObjectInputStream fails on the missing stream header, and null is returned.
        String s = prefs.getString("festival_data", "");
        byte[] buffer = Base64.decode(s.getBytes(), 0);
        ByteArrayInputStream in = new ByteArrayInputStream(buffer);
        try {
            ObjectInputStream o = new ObjectInputStream(in);
            return (HashMap<String,String[]>) o.readObject();
        } catch (Exception e) {
            // Eat it, can't be read
            return null;
        }
    }

    public static void setLandingData(LandingInfo info, String imgPathh) {
        if (info == null) {
            editor.putString("landing_data", "");
            editor.commit();
        } else {
            // Sets imgPathh on the caller's own object before serializing, so the change is
            // visible to the caller too.
            info.setImg_path(imgPathh);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ObjectOutputStream o;
            try {
                o = new ObjectOutputStream(b);
                o.writeObject(info);
                String value = new String(Base64.encode(b.toByteArray(), 0));
                editor.putString("landing_data", value);
                editor.commit();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static LandingInfo getLandingData() {
        String json = prefs.getString("landing_data", "");
        LandingInfo result = null;
        if (!json.equals("")) {
            try {
                byte[] buffer = Base64.decode(json.getBytes(), 0);
                ByteArrayInputStream in = new ByteArrayInputStream(buffer);
                ObjectInputStream o = new ObjectInputStream(in);
                result = (LandingInfo) o.readObject();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static void markLandingOlo() {
        editor.putBoolean("landing_olo", true);
        editor.commit();
    }

    public static void saveLandingDay() {
        // Stores the device date as year-month-day text; clearLanding removes it together with the
        // landing_olo flag.
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        editor.putString("landing_day", sd.format(new Date()));
        editor.commit();
    }

    public static void clearLanding() {
        editor.remove("landing_day");
        editor.remove("landing_olo");
        editor.commit();
    }

    /**
     * Writes out any edit that is only staged, such as the removal getAuthToken stages.
     */
    public static void destroy() {
        editor.commit();
    }

    public static void resetPreferences(Context c) {
        // Clears every key, then fetches the preferences and a fresh editor; the stored version
        // then reads as 0, so the next initOnVersionChange with a nonzero version code runs its
        // reset.
        editor.clear();
        editor.commit();
        prefs = c.getSharedPreferences("homeinns_preference", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public static PoiInfo getLocationInfo() {
        return loadLocationInfo();
    }

    public static void clearLocationInfo() {
        // Removing the key makes loadLocationInfo return null.
        editor.remove("location_info");
        editor.commit();
    }

    private static PoiInfo loadLocationInfo() {
        String json = prefs.getString("location_info", "");
        PoiInfo result = null;
        // Unlike loadUserData, a read failure here is printed before null is returned.
        if (!json.equals("")) {
            byte[] buffer = Base64.decode(json.getBytes(), 0);
            ByteArrayInputStream in = new ByteArrayInputStream(buffer);
            try {
                ObjectInputStream o = new ObjectInputStream(in);
                result = (PoiInfo) o.readObject();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static void setFavorHotels(Hotel[] hotels) {
        // Each code gets a trailing underscore, so codes H1 and H2 are stored as H1_H2_; null or
        // an empty array stores an empty string.
        StringBuilder fav = new StringBuilder();
        if (hotels != null && hotels.length > 0) {
            for (Hotel hotel : hotels) {
                fav.append(hotel.getHotel_code()).append("_");
            }
        }
        editor.putString("favor_hotel", fav.toString());
        editor.commit();
    }

    public static boolean isFavorHotel(String hotelCode) {
        String fav = prefs.getString("favor_hotel", "");
        // Favourites count only while a member is stored; the test is a substring search in the
        // joined codes.
        return loadUserData() != null && hotelCode != null && fav.contains(hotelCode);
    }

    public static String getUmToken() {
        return prefs.getString("um_token", "");
    }

    public static void setUmToken(String s) {
        editor.putString("um_token", s);
        editor.commit();
    }

    public static int getFirstShow() {
        // -1 is returned until setFirstShow stores a value.
        return prefs.getInt("first_show", -1);
    }

    public static void setFirstShow(int s) {
        editor.putInt("first_show", s);
        editor.commit();
    }

    public static int getUserId() {
        // -1 is returned until setUserId stores a value.
        return prefs.getInt("id", -1);
    }

    public static void setUserId(int id) {
        editor.putInt("id", id);
        editor.commit();
    }

    public static void setLocationInfo(PoiInfo info) {
        // No null branch: a null PoiInfo is serialized as a null object, and loadLocationInfo then
        // returns null.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ObjectOutputStream o;
        try {
            o = new ObjectOutputStream(b);
            o.writeObject(info);
            String value = new String(Base64.encode(b.toByteArray(), 0));
            editor.putString("location_info", value);
            editor.commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
