/*
 * Stateless static helpers for Android UI and data handling: keyboard control, toasts and dialogs,
 * conversions between strings and booleans, lists and schedule times, dp and pixel units, tinted
 * and XML drawables, HTML rendering, set differences, input checks, receiver registration and
 * Base64 Java serialisation. The methods share only the log tag and can be called in any order;
 * prepareContent runs transformHtmlTags before Html.fromHtml.
 */
package net.caldetra.mea.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import net.caldetra.mea.Main;
import net.caldetra.mea.bwllmu.R;

public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Looks up a string resource through the activity's resources.
     */
    public static String str(int Id,Activity activity) {
        return activity.getResources().getString(Id);
    }

    //opposite to showKeyboard()
    public static void hideKeyboard(View view, Activity activity) {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService( Context.INPUT_METHOD_SERVICE);
        // The view's window token identifies which window's soft keyboard to hide.
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static void showKeyboard(final EditText editText) {
        // new Handler() binds to the calling thread's looper, so this must be called from a looper
        // thread such as the UI thread; the tap runs 200 ms later.
        Handler keyboardHandler = new Handler();
        keyboardHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //simulate touch to focus
                editText.dispatchTouchEvent( MotionEvent.obtain( SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0 ) );
                editText.dispatchTouchEvent( MotionEvent.obtain( SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0 ) );
                // Places the cursor after the last character of the existing text.
                editText.setSelection( editText.getText().length() );
            }
        }, 200);
    }
    public static void showToastMessage(String message, Activity activity) {
        Toast toast = Toast.makeText(activity,message,Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void alert(String message, String buttonText, final DialogInterface.OnClickListener clickListener, Activity activity) {
        // Delegates to the titled overload with an empty title.
        alert("",message, buttonText, clickListener, activity);
    }
    public static void alert(String title, String message, String buttonText, final DialogInterface.OnClickListener clickListener, Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title).setMessage(message).setPositiveButton(buttonText, clickListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Two-button variant; each button gets its own listener.
     */
    public static void alert(String title, String message, String negativeButtonText, String positiveButtonText, final DialogInterface.OnClickListener negativeclickListener, final DialogInterface.OnClickListener positiveClickListener, Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title).setMessage(message).setPositiveButton(positiveButtonText, positiveClickListener)
                .setNegativeButton(negativeButtonText, negativeclickListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Only the exact lowercase "yes" gives true, so "Yes" or "true" give false.
     */
    public static boolean stringToBoolean(String importvalue) {
        if(importvalue.equals("yes")) {
            return true;
        }
        return false;
    }
    public static String booleanToString(boolean importValue) {
        if(importValue) {
            return "yes";
        }
        return "no";
    }

    /**
     * A null list gives "", and ["a","b","c"] gives "a,b,c"; an empty list also gives "".
     */
    public static String listToString(List<String> list) {
        StringBuilder stringBuilder = new StringBuilder();

        if( list == null) {
            return "";
        } else {
            for (int i = 0; i < list.size(); i++) {
                stringBuilder.append(list.get(i));
                if (i < list.size() - 1) {
                    stringBuilder.append(",");
                }
            }
        }
        return stringBuilder.toString();
    }

    public static String parseScheduleTime(String time) {
        StringBuilder stringBuilder = new StringBuilder();
        //expects a value with hours, minutes and seconds; the seconds are dropped
        String[] timeArray = time.split(":");

        // For example, "09:30:00" splits into three parts and gives "09:30". "10:15" has only two
        // parts, so it is logged and "" is returned.
        if(timeArray.length > 2) {
            stringBuilder.append(timeArray[0]); //contains date and hour
            stringBuilder.append(":");
            stringBuilder.append(timeArray[1]); // minute
        } else {
            android.util.Log.e(TAG, "parseTime(time) - can not parse time value: " + time);
            return "";
        }
        return stringBuilder.toString();
    }

    public static int getColorResource(int colorID, Context context) {
        return context.getResources().getColor(colorID);
    }

    /**
     * densityDpi/160 is the scale factor: at 480 dpi, 10 dp gives 30 px; the system resources are
     * used, not those of a context.
     */
    public static float convertDpToPixel(float dp){
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    public static float convertPixelsToDp(float px){
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return px / (metrics.densityDpi / 160f);
    }

    /*** Transforms from 2014-01-02 to 02.01. ***/
    public static String formatScheduleDate(String date) {
        String[] dateArray = date.split("-");
        // Input with fewer than three dash-separated parts is returned unchanged.
        if(dateArray.length >= 3) {
            return dateArray[2] + "." + dateArray[1] + ".";
        } else {
            return date;
        }
    }

    public static Drawable checkboxStyle(Activity activity, int color) {

        Resources resources = activity.getResources();
        // mutate gives this drawable its own state, so the colour filter does not tint other uses
        // of the same resource; SRC_ATOP colours only the drawn pixels.
        Drawable drawable = resources.getDrawable(R.drawable.checkbox_selector);


        if(drawable != null) {
            drawable = drawable.mutate();
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }

        return drawable;
    }

    public static Drawable loadDrawableResource(int id, Activity activity) {
        Resources res = activity.getResources();
        GradientDrawable drawable = null;
        XmlResourceParser parser = null;

        try {
            parser = res.getXml(id);
            // A resource that is not a GradientDrawable throws ClassCastException, which is
            // caught, so null is returned; the parser is closed in every case.
            drawable = (GradientDrawable)Drawable.createFromXml(res, parser);
        } catch (Exception ex) {
            android.util.Log.e("Error", "Exception loading drawable");
            ex.printStackTrace();
        } finally {
            if (parser != null) {
                parser.close();
            }
        }

        return drawable;
    }

    //below API 17, replace strong and em tags with b and i
    public static String transformHtmlTags(String content) {
        String newContent = content;
        // On these older platforms each tag pair is swapped for its older equivalent, and closing
        // tags are swapped along with opening ones.
        if(Build.VERSION.SDK_INT < 17) {
            if (content.contains("<strong>")) {
                newContent = content.replaceAll("<strong>", "<b>");
                newContent = newContent.replaceAll("</strong>", "</b>");
            }
            if (newContent.contains("<em>")) {
                newContent = newContent.replaceAll("<em>", "<i>");
                newContent = newContent.replaceAll("</em>", "</i>");
            }
        }
        return newContent;
    }

    public static Collection<String> getDifferencesListString(List<String> firstList, List<String> secondList, String type) {
        // Returns the symmetric difference, the union minus the intersection: [a,b] and [b,c] give
        // {a,c}; duplicates collapse and order is lost.
        Collection<String> similar = new HashSet<String>(firstList);
        Collection<String> different = new HashSet<String>();
        different.addAll(firstList);
        different.addAll(secondList);

        similar.retainAll(secondList);
        different.removeAll(similar);

        return different;
    }

    public static Collection<Long> getDifferencesListLong(List<Long> firstList, List<Long> secondList, String type) {
        // Same union-minus-intersection computation for Long values.
        Collection<Long> similar = new HashSet< Long >(firstList);
        Collection<Long> different = new HashSet< Long >();
        different.addAll(firstList);
        different.addAll(secondList);

        similar.retainAll(secondList);
        different.removeAll(similar);

        return different;
    }

    /**
     * Only exactly 1 is true; 0, 2 and negatives give false.
     */
    public static boolean intToBool(int value) {
        if(value == 1) {
            return true;
        }
        return false;
    }

    //renders the html content and strips trailing line breaks
    public static CharSequence prepareContent(String content) {
        CharSequence tempContent;
        tempContent = Html.fromHtml(Utils.transformHtmlTags(content), null, new HtmlTagHandler());
        // Removes newline characters from the end one at a time, so "Hi\n\n" becomes "Hi"; empty
        // content stops the loop.
        while ((tempContent.length() > 0) && (tempContent.charAt(tempContent.length() - 1) == '\n')) {
            tempContent = tempContent.subSequence(0, tempContent.length() - 1);
        }
        return tempContent;
    }

    public static List<String> removeDuplicatesString(List<String> stringList) {
        // The same list is cleared and refilled from a HashSet, so it must be mutable and its
        // order is not kept.
        HashSet<String> hashSet = new HashSet<String>(stringList);
        stringList.clear();
        stringList.addAll(hashSet);

        return stringList;
    }

    public static List<Long> removeDuplicatesLong(List<Long> longList) {
        // Same in-place rebuild for Long lists.
        HashSet<Long> hashSet = new HashSet<Long>(longList);
        longList.clear();
        longList.addAll(hashSet);

        return longList;
    }

    public static boolean isInForeground(Context context) {
        // Asks whether this app's process is in the foreground. Current platforms list only the
        // caller's own tasks, so the top task always belongs to this app.
        ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(processInfo);
        return processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /**
     * Registers a receiver for the app's own broadcasts, which other apps can't send to it: from
     * API 33 as not exported, before that behind the app's signature permission.
     */
    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, context.getPackageName() + ".permission.APP_BROADCAST", null);
        }
    }

    public static boolean validateEmail(String email) {
        String EMAIL_REGEX = "^[\\w-_\\.+]*[\\w-_\\.]\\@([\\w-_\\+]+\\.)+[\\w]+[\\w]$";
        return email.matches(EMAIL_REGEX);
    }

    public static boolean validateInput(String input, boolean emptyAllowed) {
        boolean isEmpty = input.isEmpty();
        // For example, "" is valid only when emptyAllowed, "   " is never valid, and "x" is always
        // valid.
        return  (isEmpty && emptyAllowed) || (!isEmpty && !containsOnlyWhiteSpaces(input));
    }

    public static boolean containsOnlyWhiteSpaces(String input) {
        return input.matches("^\\s*$");
    }

    public static boolean isPermissionGranted(String permission) {
        // Checks against the application context, so the result covers this app's process or a
        // current binder caller.
        return Main.getAppContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static Object deSerialiseFromString(String originalData){
        Object result = null;
        try {
            // Reverses serialiseToString; any decoding or reading failure prints the stack trace
            // and returns null.
            byte[] decodedData = Base64.decode(originalData, Base64.DEFAULT);
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(decodedData));
            result = ois.readObject();
            ois.close();
        } catch( Exception e ){
            e.printStackTrace();
        }
        return result;
    }

    public static String serialiseToString(Serializable object){
        String result = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream( baos );
            oos.writeObject( object );
            oos.close();
            byte[] b = baos.toByteArray();
            // Base64.DEFAULT inserts line breaks in the output, which Base64.decode accepts; any
            // failure leaves the result null.
            result = Base64.encodeToString(b, Base64.DEFAULT);

        } catch( Exception e ){
            e.printStackTrace();
        }
        return result;
    }
}
