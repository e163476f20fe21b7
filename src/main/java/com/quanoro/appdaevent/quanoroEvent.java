/*
 * Shows a delayed in-app notice: Started calls the native pc, then on a background thread checks
 * the site fields against a decoded marker, asks a remote build endpoint for a version string and
 * compares it with the installed versionName. About ten seconds later, on the UI thread, it shows
 * either an update dialog linking to app_url or one of three notices picked at random: a welcome
 * dialog or one of two promotional dialogs with an asset image. A failed request falls back to the
 * welcome dialog. The public static fields are shared state read by every dialog and by the
 * request body, so changing them before Started changes what is sent and shown.
 */
package com.quanoro.appdaevent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class quanoroEvent {
    private static final String TAG = "EventModPortal"; 

    /**
     * Sent as the only JSON field of the version request and opened by the update dialog's
     * download button.
     */
    public static String app_url = "https://mods-portal.example/19462-simuljator-kapibary-pitomcy.html";
    /**
     * Only read by the marker check in Started; if it lacks the marker, Started stops before any
     * request or dialog.
     */
    public static String siteUrl = "https://mods-portal.example/19462-simuljator-kapibary-pitomcy.html"; 
    public static String siteHost = "mods-portal.example"; 

    /**
     * Returns at once, because all network work runs on a new thread. Every dialog appears about
     * ten seconds after the response or the failure arrives.
     */
    public static void Started(final Activity activity) {
    	Log.d(TAG, "Started method invoked"); 
        // Runs on the calling thread, so it completes before the background thread is started.
        pc();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String encodedMarker = "YXBwZGEucnU=";
                    byte[] decodedBytes = new byte[0];
                    // java.util.Base64 exists only from API 26, so on older devices decodedBytes
                    // stays the zero-length array.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        decodedBytes = Base64.getDecoder().decode(encodedMarker);
                    }
                    // Uses the platform default charset.
                    String decodedMarker = new String(decodedBytes);
                    // Throws ArithmeticException when either field lacks the decoded marker
                    if (!siteUrl.contains(decodedMarker) || !siteHost.contains(decodedMarker)) {
                        // Only IOException is caught below, so this exception leaves run() and no
                        // request or dialog follows.
                        int ignored = 1/0;
                    }

                    // Any IOException here, such as a timeout, a connect failure or an error
                    // status, jumps to the catch block, which shows the welcome dialog instead.
                    String responseVersion = getResponse();
                    // Looks up this app's own package on the background thread.
                    String currentVersion = getAppVersion(activity);

                    // Any other server string counts as a new version. For example, installed
                    // "1.2" with response "1.3" takes the else branch, while "NotFound", an empty
                    // body or "1.2" take the random notice. The comparison is exact string
                    // equality, so "1.2" and "1.2.0" differ.
                    if ("NotFound".equals(responseVersion) || "".equals(responseVersion) || currentVersion.equals(responseVersion)) {
                        // Each branch makes its own single-thread scheduler and shuts it down once
                        // its one delayed task is scheduled; the task still runs after shutdown.
                        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
                        scheduler.schedule(new Runnable() {
                            @Override
                            public void run() {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // nextInt(3) yields 0 to 2, so randomNumber is 1, 2 or 3
                                        // with equal odds and the switch needs no default.
                                        int randomNumber = new Random().nextInt(3) + 1;
                                        switch (randomNumber) {
                                            case 1:
                                                showQuanoro(activity, "Скачано с " + siteHost.toUpperCase() , "Рады, что Вы скачали мод у нас. Приятного времяпровождения :). Если игра обновилась, посетите сайт для скачивания обновленной версии.", "https://" + siteHost, "Сайт", "Играть");
                                                break;
                                            case 2:
                                                // showMedia opens the asset name from the app's
                                                // assets; the last argument is the link its download
                                                // button opens.
                                                showMedia(activity, "quanoro1x.bin", "Скачивайте официальное приложение 1xBet | MODS-PORTAL.EXAMPLE", "По промокоду \"MODPORTAL\" Вы получите бонус для первого депозита 150 $! Лучшие коэффициенты ставок на спорт и киберспорт!", "https://mods-portal.example/15420-1xbet-android-download.html");
                                                break;
                                            case 3:
                                                showMedia(activity, "quanoro1w.bin", "Скачивайте официальное приложение 1WIN | MODS-PORTAL.EXAMPLE", "Индивидуально для Вас доступен промокод \"MODPORTALWIN\", который дает + 500% к первым 4 пополнениям баланса, вплоть до 75 000 рублей!", "https://mods-portal.example/18601-1win-for-android-official.html");
                                                break;
                                        }
                                    }
                                });
                            }
                        }, 10, TimeUnit.SECONDS); 
                        scheduler.shutdown();
                    } else {
                        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
                        scheduler.schedule(new Runnable() {
                            @Override
                            public void run() {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The title shows the installed version and the message
                                        // shows the server's; both are locals captured from the
                                        // background thread.
                                        showQuanoro(activity, "ОБНОВЛЕНИЕ! " + currentVersion, "Вышло новое обновление мода (v" + responseVersion + "), рекомендуем скачать, чтобы получить новые возможности приложения. Ваш текущий прогресс сохранится!", app_url, "СКАЧАТЬ", "Позже");
                                    }
                                });
                            }
                        }, 10, TimeUnit.SECONDS); 
                        scheduler.shutdown();
                    }
                } catch (IOException e) {
                    // Shows the same delayed welcome notice as case 1 of the random pick, used
                    // whenever sending the request or reading the response fails.
                    ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
                    scheduler.schedule(new Runnable() {
                        @Override
                        public void run() {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showQuanoro(activity, "Скачано с " + siteHost.toUpperCase(), "Рады, что Вы скачали мод у нас. Приятного времяпровождения :). Если игра обновилась, посетите сайт для скачивания обновленной версии.", "https://" + siteHost, "Сайт", "Играть");
                                }
                            });
                        }
                    }, 10, TimeUnit.SECONDS); 
                    scheduler.shutdown();
                }
            }
        }).start();
    }
    /**
     * Sends {"app_url": ...} as a JSON POST and returns the whole response body without line
     * breaks, since readLine drops them. Connect and read each get 20 seconds. It blocks, so
     * Android would throw NetworkOnMainThreadException if it ran on the UI thread.
     */
    public static String getResponse() throws IOException {
        URL url = new URL("https://panel.mods-portal.example/build/");
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setConnectTimeout(20 * 1000);
        con.setReadTimeout(20 * 1000);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("Accept", "application/json");
        con.setDoOutput(true);

        String jsonInputString = String.format("{\"app_url\": \"%s\"}", app_url);
        // The body must be written and its stream closed before getInputStream, which completes
        // the request and reads the status.
        try(OutputStream os = con.getOutputStream()) {
            byte[] input = jsonInputString.getBytes("utf-8");
            os.write(input, 0, input.length);
        }

        // For an error status getInputStream throws IOException, which reaches the caller after
        // finally disconnects. The reader uses the platform default charset.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            return response.toString();
        } finally {
            // Runs on both return and exception, releasing the connection.
            con.disconnect();
        }
    }

    /**
     * This must run on the UI thread. Nothing is shown once the activity is finishing or destroyed;
     * otherwise the Toast is shown together with the dialog every time, and the positive button
     * opens url in whatever app handles ACTION_VIEW.
     */
    private static void showQuanoro(Activity activity, String title, String message, String url, String positive, String negative) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(true)
                .create();
        alertDialog.show();
        Toast.makeText(activity, "Скачивайте еще больше крутых игр на " + siteHost.toUpperCase() + " :)", Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the installed versionName, or "" after logging when the package lookup fails.
     * NameNotFoundException never reaches the caller.
     */
    public static String getAppVersion(Context context) {
        String versionName = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "PackageManager.NameNotFoundException occurred", e); 
        }
        Log.d(TAG, "getAppVersion completed with version: " + versionName); 
        return versionName;
    }

    /**
     * Can be called from any thread because it posts to the UI thread. It shows the welcome dialog
     * with a trailing "!" in its title whatever exception is passed.
     */
    public static void showErrorDialog(final Activity activity, Exception e) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showQuanoro(activity, "Скачано с " + quanoroEvent.siteHost.toUpperCase() + "!", "Рады, что Вы скачали мод у нас. Приятного времяпровождения :). Если игра обновилась, посетите сайт для скачивания обновленной версии.", "https://" + quanoroEvent.siteHost, "Сайт", "Играть");
            }
        });
    }

    /**
     * Must run on the UI thread. Like showQuanoro it skips finishing or destroyed activities, but
     * it shows no toast and uses fixed button labels.
     */
    public static void showMedia(Activity activity, String fileBin, String title, String descr, String url) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        ImageView imageView = new ImageView(activity);
        imageView.setAdjustViewBounds(true);
        imageView.setPadding(20, 20, 20, 20);
        // Caps the image at 40% of screen width and 20% of height; on a 1080 by 2400 screen that
        // is 432 by 480 pixels. adjustViewBounds keeps the aspect ratio within those bounds.
        int maxWidth = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.4);
        int maxHeight = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.2);
        imageView.setMaxWidth(maxWidth);
        imageView.setMaxHeight(maxHeight);
        try {
            InputStream inputStream = activity.getAssets().open(fileBin);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            imageView.setImageBitmap(bitmap);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(descr)
                .setView(imageView)
                .setPositiveButton("СКАЧАТЬ", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
                    }
                })
                .setNegativeButton("ИГРАТЬ", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(true)
                .create();
        // The negative button's listener is empty, so it only dismisses the dialog; back or a
        // touch outside also dismisses it, since the dialog is cancelable.
        alertDialog.show();
    }

    /**
     * Declared native, so a loaded library must provide it before Started runs, or that call
     * throws UnsatisfiedLinkError.
     */
    public static native void pc();
}
