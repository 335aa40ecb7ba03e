/*
 * Static string helpers: blank checks used elsewhere in the app, case conversion, parsing of
 * comma-separated coordinate strings, and building HTML text with an inline drawable.
 */
package prod.apptest.com.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

public class StringUtil {

    public static String defaultIfBlank(String str, String defaultStr) {
        return StringUtil.isBlank(str) ? defaultStr : str;
    }

    public static String lowerCaseAndTrim(String str) {
        if (str == null) {
            return null;
        } else {
            // Lowercases with the default locale, then trims; null passes through as null.
            return str.toLowerCase().trim();
        }
    }

    public static boolean containsIgnoreCase(String str, String searchStr) {
        // A blank str gives false before searchStr is used; a non-blank str with a null searchStr
        // throws NullPointerException.
        if (isBlank(str)) {
            return false;
        } else {
            return str.toLowerCase().contains(searchStr.toLowerCase());
        }
    }

    /**
     * True for null, for empty, or for whitespace only: " \t" is blank, while " a " is not.
     */
    public static boolean isBlank(CharSequence cs) {
        if (cs != null) {
            int length = cs.length();
            if (length != 0) {
                for (int i = 0; i < length; i++) {
                    if (!Character.isWhitespace(cs.charAt(i))) {
                        return false;
                    }
                }

            }
        }
        return true;
    }

    public static boolean isNotBlank(final CharSequence cs) {
        return !StringUtil.isBlank(cs);
    }
    /**
     * 将字符串中的小写字母转为大写，其余不变
     */
    public static String toUpperCase(String nickName) {
        String upper = nickName.toUpperCase();
        String lower = nickName.toLowerCase();
        StringBuffer buf = new StringBuffer(nickName.length());
        for(int i = 0; i < nickName.length(); i++) {
            if(nickName.charAt(i) == lower.charAt(i)) {
                buf.append(upper.charAt(i));
            } else {
                buf.append(upper.charAt(i));
            }
        }
        return buf.toString();
    }

    /**
     * 将字符串中的大写字母转为小写，其余不变
     */
    public static String toLowerCase(String nickName) {
        String upper = nickName.toUpperCase();
        String lower = nickName.toLowerCase();
        StringBuffer buf = new StringBuffer(nickName.length());
        for(int i = 0; i < nickName.length(); i++) {
            if(nickName.charAt(i) == upper.charAt(i)) {
                buf.append(lower.charAt(i));
            } else {
                buf.append(lower.charAt(i));
            }
        }
        return buf.toString();
    }

    public static Double getLan(String temp){
        double x  = 0;
        // Expects "lat,lng": "31.2,121.5" gives 31.2. An empty string gives 0, and a null one
        // throws NullPointerException.
        if(!temp.isEmpty()){
            String[] split = temp.split(",");
            String latitude = split[0];
            x = Double.parseDouble(latitude);
        }
        return x;
    }

    public static  Double getLongitude(String temp){
        double y = 0;
        if(!temp.isEmpty()){
            String[] split = temp.split(",");
            // Needs a second comma-separated part: "31.2,121.5" gives 121.5, while a non-empty
            // value with no comma throws ArrayIndexOutOfBoundsException.
            String longitude = split[1];
            y = Double.parseDouble(longitude);
        }
        return  y;
    }

    public static CharSequence addPic(Context context, String text, int id){
        // The drawable resource id is written as the img src, and the image getter parses it back
        // to load that drawable.
        return Html.fromHtml(text +"<img src='"+id+"'>", source -> {
            int image = Integer.parseInt(source);
            Drawable drawable = context.getResources().getDrawable(image);
            // Integer division rounds down before scaling to about 80 percent: width 25 gives
            // 25/10*8 = 16, not 20.
            drawable.setBounds(0,0, drawable.getIntrinsicWidth()/10*8, drawable.getIntrinsicHeight()/10*8);

            return drawable;
        }, null);
    }
}
