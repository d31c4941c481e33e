/*
 * Holds the process-wide Application object and offers static helpers for package info, device
 * features, debug-build detection, private file I/O, and app language and locale selection. In
 * onCreate it stores the instance and resolves a locale from the configured or system language. It
 * applies that locale to the app resources, then starts visibility tracking. Screen broadcasts and
 * activity lifecycle events schedule short polling chains on the UI thread, throttled by
 * pendingCount under LOCK. Changes in visibility go to dispatcher with code 2, and changes in the
 * active activity with code 3.
 */
package com.syrovia.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.multidex.MultiDex;

import com.syrovia.barcode.BarcodeWriter;
import com.syrovia.view.DzWindow;
import com.syrovia.view.UiThread;
import com.syrovia.view.ResourceStrings;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

/**
 * 应用相关的一些的编码共用方法
 *
 */
@SuppressLint("NewApi")
public final class DzApplication extends android.app.Application {

    public static final Logger LOG = Logger.getLogger("DzApplication");
    public static final Dispatcher dispatcher = new Dispatcher();
    /**
     * LOCK is the dispatcher object itself, so synchronizing on either uses the same monitor; it
     * guards pendingCount and the receiverRegistered check-and-set.
     */
    public static final Object LOCK = dispatcher;

    /**
     * Set in onCreate, or earlier by the reflective lookup in getApplication; null until one of
     * them succeeds.
     */
    private static Application application = null;
    private static volatile int debugFlag = 0;
    /**
     * Last visibility that was dispatched; only the polling runnable changes it, and only on the
     * final run of a chain.
     */
    protected static Visibility visibility = Visibility.Visible;
    /**
     * Subject name compared against each signing certificate in isDebugSigned.
     */
    private static X500Principal debugPrincipal = new X500Principal("CN=Android Debug,O=Android,C=US");
    /**
     * Live activities in creation order, guarded by activityLock; the last element is treated as
     * the top one. Only filled on SDK 29 and later, where the lifecycle callbacks are registered.
     */
    private static List<Activity> activities = new ArrayList<Activity>();
    private static boolean lifecycleRegistered = false;
    private static Object activityLock = new Object();

    /**
     * Remaining re-posts of the current polling chain; while above zero, new
     * scheduleVisibilityCheck calls are dropped.
     */
    protected static int pendingCount = 0;
    private static boolean receiverRegistered = false;
    /**
     * Last activity reported by DzWindow.getActiveActivity that was dispatched with code 3.
     */
    protected static Activity activeActivity = null;
    private static boolean unusedFlag = false;
    /**
     * Chosen in onCreate from the default_language resource; read by getCharsetName.
     */
    private static AppLanguage languageSetting = AppLanguage.SIMPLIFIED_CHINESE;
    /**
     * Locale resolved in onCreate and applied to the resources; null before that.
     */
    private static Locale locale = null;

    /**
     * 获取应用的Application对象，用于一些需要的操作。
     */
    public static Application getApplication() {
        // Lazy lookup: if onCreate has not stored the instance yet, it is fetched from
        // ActivityThread.currentApplication by reflection. On failure the error is logged and null
        // is returned, and the field stays null so the next call tries again.
        if (application == null) {
            try {
                Class<?> cls = Class.forName("android.app.ActivityThread");
                Method method = ReflectUtils.findMethod(cls, "currentApplication", null);
                if (method == null) {
                    LOG.error("Get method android.app.ActivityThread.currentApplication failed!");
                } else {
                    // currentApplication is static, so it is invoked with a null target.
                    application = (Application)method.invoke(null);
                }
            } catch (ClassNotFoundException e) {
                LOG.error("ClassNotFoundException: android.app.ActivityThread");
            } catch (Throwable e) {
                LOG.formatError("DzApplication.getApplication() failed for %s", e.toString());
            }
        }
        return application;
    }

    /**
     * 获取应用的Context对象，用于一些需要的操作。
     *
     * @return 应用的Context对象；如果无法获取到这个对象，则返回null。
     */
    public static Context getContext() {
        return getApplication();
    }

    /**
     * 获取应用的PackageInfo对象
     *
     * @return 应用的PackageInfo对象；如果无法获取到这个对象，则返回null。
     */
    public static PackageInfo getPackageInfo2() {
        Context context = getApplication();
        // Returns null when no Application can be obtained.
        if (context == null) return null;

        return queryPackageInfo(context, context.getPackageName());
    }

    /**
     * Empty name gives null; a null context falls back to getApplication. Flags 0 request only the
     * basic package fields, and an unknown package is logged and gives null.
     */
    private static PackageInfo queryPackageInfo(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName))
            return null;

        if (context == null) {
            context = getApplication();
            if (context == null)
                return null;
        }

        PackageManager manager = context.getPackageManager();
        try {
            return manager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            LOG.formatError("DzApplication.getPackageInfo(%s) failed for NameNotFoundException", packageName);
            return null;
        }
    }

    /**
     * 获取应用版本号和版本名
     */
    public static String getVersion(boolean b) {
        PackageInfo info = getPackageInfo2();
        if (info == null)
            return null;

        // Produces versionName followed by versionCode in parentheses, e.g. name "1.2.0" and code
        // 12 give "1.2.0(12)"; null when package info is unavailable.
        return info.versionName + "(" + info.versionCode + ")";
    }

    /**
     * Checks whether the application is running in foreground or not.
     *
     * @return true if application is running in foreground, otherwise false.
     */
    public static boolean isAppInForeground() {
        // Two-step check. First the own process's importance from getMyMemoryState: pid 0 means
        // the record was not filled. Lower importance values rank higher, so IMPORTANCE_FOREGROUND
        // (100) passes the IMPORTANCE_VISIBLE (200) test while a cached process (400) falls
        // through. Next it checks whether the most recent running task belongs to this package.
        try {
            ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(appProcessInfo);
            if (appProcessInfo.pid != 0 && appProcessInfo.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)
                return true;

            ActivityManager activityManager = (ActivityManager)getApplication().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
            if (runningTasks == null || runningTasks.isEmpty())
                return false;

            ActivityManager.RunningTaskInfo runningTask = runningTasks.get(0);
            // The task's string form is searched for the text isVisible=false; a match counts as
            // background.
            if (runningTask.toString().contains("isVisible=false"))
                return false;

            ComponentName componentName = runningTask.baseActivity;
            if (componentName == null)
                return false;

            // Foreground only when the task's base activity comes from this app's package.
            return componentName.getPackageName().equals(getApplication().getPackageName());
        } catch (Throwable e) {
            return true;     // 获取失败时视为在前台
        }
    }

    /**
     * 获取应用的可见性状态
     */
    public static Visibility getVisibility() {
        return visibility;
    }

    /**
     * 检查设备是否支持Ble
     *
     * @return true, if successful
     */
    public static boolean hasBluetoothLe() {
        // FEATURE_BLUETOOTH_LE exists only from API 18, so older devices report false without
        // querying.
        if (Build.VERSION.SDK_INT < 18) {
            return false;
        }

        return getApplication().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * 检查设备是否支持USB接口
     *
     * @return true, if successful
     */
    public static boolean hasUsbHost() {
        try {
            // Any failure, including a null Application, is logged and reported as false.
            return getApplication().getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
        } catch (Throwable e) {
            LOG.error(e.getMessage());
            return false;
        }
    }

    /**
     * 睡眠 millis 毫秒
     */
    public static void sleep(long millis) {
        // An interrupt ends the sleep early; the exception is only logged, so the caller continues
        // without it.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            LOG.error(e.getMessage());
        }
    }

    /**
     * 判断是否为调试版本：可调试、配置开启调试或使用调试签名
     */
    public static boolean isDebugBuild() {
        // Reads the field directly rather than getApplication, so it is false until onCreate has
        // run. The three checks short-circuit in order: debuggable flag, then the debug_mode
        // config value (default false), then the debug signing certificate.
        if (application == null) return false;

        return isDebuggable() || Config.getBoolean(ResourceStrings.get(ResourceIds.LanguageKeys.debug_mode), false) || isDebugSigned();
    }

    private static boolean isDebuggable() {
        if (application == null) return false;

        try {
            // True when the manifest marks the app debuggable.
            return (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Throwable e) {
            return false;
        }
    }

    private static boolean isDebugSigned() {
        if (application == null) return false;

        try {
            // GET_SIGNATURES fills info.signatures. Each entry is parsed as an X.509 certificate
            // and its subject compared with debugPrincipal. The first match returns true, and any
            // parse or lookup error returns false.
            PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            for (int i = 0; i < signatures.length; i++) {
                ByteArrayInputStream stream = new ByteArrayInputStream(signatures[i].toByteArray());
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                X509Certificate x509Certificate = (X509Certificate)certificateFactory.generateCertificate(stream);
                if (x509Certificate.getSubjectX500Principal().equals(debugPrincipal))
                    return true;
            }
            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * 读取私有文件数据
     *
     * @return 读取数据成功，返回字符串数据内容；否则，返回null。
     */
    public static String readFile(String fileName) {
        // Empty name gives null. The whole buffer, sized from available(), is filled by one read
        // and decoded as UTF-8, and any exception yields null.
        if (TextUtils.isEmpty(fileName)) return null;

        FileInputStream is = null;
        try {
            is = DzApplication.getApplication().openFileInput(fileName);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            // The stream is cleared after the explicit close so the finally block does not close
            // it a second time.
            is.close();
            is = null;
            return new String(buffer, "UTF-8");
        } catch (Throwable e) {

        } finally {
            try {
                if (is != null) is.close();
            } catch (Throwable e) {
            }
        }
        return null;
    }

    /**
     * 写入私有文件数据
     *
     * @return 写入数据成功，返回true；否则，返回false。
     */
    public static boolean writeFile(String fileName, String fileData) {
        // Null data is rejected, but an empty string is accepted and writes an empty file.
        // MODE_PRIVATE replaces any existing content.
        if (TextUtils.isEmpty(fileName) || fileData == null) return false;

        FileOutputStream os = null;
        try {
            os = DzApplication.getApplication().openFileOutput(fileName, Context.MODE_PRIVATE);
            os.write(fileData.getBytes("UTF-8"));
            // The return value is fixed before the finally block closes the stream; an error while
            // closing is swallowed, so true is still returned.
            return true;
        } catch (Throwable e) {

        } finally {
            try {
                if (os != null) os.close();
            } catch (Throwable e) {
            }
        }
        return false;
    }

    /**
     * 删除私有文件
     *
     * @return 删除成功，则返回true；否则，返回false。
     */
    public static boolean deleteFile2(String fileName) {
        // Returns Context.deleteFile's result; false for an empty name or when the call throws.
        if (TextUtils.isEmpty(fileName)) return false;

        try {
            return DzApplication.getApplication().deleteFile(fileName);
        } catch (Throwable e) {

        }
        return false;
    }

    /**
     * Registers at most once per process. Below SDK 29 the flag is still set without registering
     * anything, so activities stays empty there and getTopActivity returns null.
     */
    private static void registerLifecycleCallbacks() {
        if (Build.VERSION.SDK_INT < 14) return;
        if (lifecycleRegistered) return;

        if (Build.VERSION.SDK_INT >= 29) {
            getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                    synchronized (activityLock) {
                        // Creation order is kept, so the newest surviving activity ends up last.
                        activities.add(activity);
                    }
                }

                @Override
                public void onActivityStarted(@NonNull Activity activity) {
                    // Started, resumed, paused and stopped each request a visibility poll 100 ms
                    // later; scheduleVisibilityCheck merges calls that arrive while a chain is
                    // running.
                    scheduleVisibilityCheck(100);
                }

                @Override
                public void onActivityResumed(@NonNull Activity activity) {
                    scheduleVisibilityCheck(100);
                }

                @Override
                public void onActivityPaused(@NonNull Activity activity) {
                    scheduleVisibilityCheck(100);
                }

                @Override
                public void onActivityStopped(@NonNull Activity activity) {
                    scheduleVisibilityCheck(100);
                }

                @Override
                public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(@NonNull Activity activity) {
                    synchronized (activityLock) {
                        activities.remove(activity);
                    }
                }
            });
        }

        lifecycleRegistered = true;
    }

    /**
     * Registers the screen receiver before handing the handler to the dispatcher.
     */
    public static void init(Handler dispatchHandler) {
        registerScreenReceiver();
        dispatcher.init(dispatchHandler);
    }

    /**
     * The check-and-set under LOCK lets only the first caller with an available Application
     * register. If getApplication is null the flag stays false, so a later call can retry. The
     * actual registration happens outside the lock.
     */
    public static void registerScreenReceiver() {
        synchronized (LOCK) {
            if (receiverRegistered) {
                return;
            }

            if (getApplication() == null) {
                return;
            }

            receiverRegistered = true;
        }

        IntentFilter intentFilter = new IntentFilter();
        // Screen on, screen off and user-present (unlock) broadcasts each trigger a poll 100 ms
        // later.
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("On screen action: " + intent.getAction());
                }
                scheduleVisibilityCheck(100);
            }
        }, intentFilter);

        // Lifecycle callbacks are attached only after the receiver, so both are set up by the same
        // first successful call.
        if (Build.VERSION.SDK_INT >= 14) {
            registerLifecycleCallbacks();
        }
    }

    /**
     * Newest activity still alive, or null when none has been recorded.
     */
    private static Activity getTopActivity() {
        synchronized (activityLock) {
            if (activities == null || activities.size() <= 0) {
                return null;
            }
            return activities.get(activities.size() - 1);
        }
    }

    /**
     * Starts a polling chain unless one is running. Setting pendingCount to 5 lets the runnable
     * repost itself every 100 ms. A state change is committed only when it is still seen on the
     * fifth run, about delay + 400 ms, when the count has reached 0. An unchanged state cuts the
     * chain to three runs: 5→4 and clamp to 1, then 1→0, then stop.
     */
    public static void scheduleVisibilityCheck(long delay) {
        synchronized (LOCK) {
            if (pendingCount > 0) return;
            pendingCount = 5;
        }

        UiThread.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    // The count is decremented before the state is checked, so the run that sees 0
                    // here is the last one, and that is the run allowed to commit.
                    if (pendingCount > 0) {
                        --pendingCount;
                        UiThread.getHandler().postDelayed(this, 100);
                    }
                }

                // 检查当前应用的可见性状态变化
                try {
                    // Not in foreground gives Hidden. In foreground, only an unlocked lit screen
                    // gives Visible; a locked or switched-off screen both give Locked.
                    Visibility visibility = (!isAppInForeground()) ? Visibility.Hidden : (getScreenState() == Visibility.Visible)
                            ? Visibility.Visible : Visibility.Locked;

                    if (visibility != DzApplication.visibility) {
                        // Differences seen on earlier runs of the chain are ignored, which filters
                        // out short flips between states.
                        if (pendingCount <= 0) {
                            DzApplication.visibility = visibility;
                            if (LOG.isInfoEnabled()) {
                                LOG.info("Application's visibility is changed to " + visibility);
                            }
                            // Code 2 carries the new Visibility.
                            dispatcher.dispatch(2, visibility);
                        }
                    } else {
                        // Once the state matches the stored value, the chain is shortened to at
                        // most one more run.
                        if (pendingCount > 1) {
                            pendingCount = 1;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // 检查DzWindow的激活状态变化
                    Activity activeActivity = DzWindow.getActiveActivity();
                    if (activeActivity != DzApplication.activeActivity) {
                        DzApplication.activeActivity = activeActivity;
                        if (LOG.isInfoEnabled()) {
                            LOG.info("Active activity is changed to " + activeActivity);
                        }
                        // Code 3 carries the new active activity, which may be null.
                        dispatcher.dispatch(3, activeActivity);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, delay);
    }

    /**
     * Screen off gives Hidden. Screen on with the keyguard restricting input gives Locked,
     * otherwise Visible.
     */
    public static Visibility getScreenState() {
        android.os.PowerManager manager = (android.os.PowerManager)getApplication().getSystemService(Context.POWER_SERVICE);
        if (manager.isScreenOn()) {
            KeyguardManager km = (KeyguardManager)getApplication().getSystemService(Context.KEYGUARD_SERVICE);
            return km.inKeyguardRestrictedInputMode() ? Visibility.Locked : Visibility.Visible;
        } else {
            return Visibility.Hidden;
        }
    }

    /**
     * Order matters: logging is set up first, and the instance is stored before any helper calls
     * getApplication. Next the locale is resolved and applied, then the charset language is
     * chosen. Last, a first visibility poll is scheduled after 2000 ms and the screen receiver is
     * registered.
     */
    @Override
    final public void onCreate() {
        Logger.init();
        super.onCreate();
        application = this;
        ProcessHelper.INSTANCE.attach(this);

        LOG.info("Application onCreate()");
        ResourceHelper.setContext(null);
        Bootstrap.start();
        Locale systemLocale = Locale.getDefault();
        AppLanguage savedLanguage = getSavedLanguage();
        // AUTO carries a null locale, which sends resolution to the system locale below.
        locale = savedLanguage.locale;
        if (locale == null) {
            if (Build.VERSION.SDK_INT >= 24) {
                // From API 24 the first entry of the system's locale list is used. Older versions
                // use the default locale read before any configuration update. A locale with no
                // supported match falls back to ENGLISH.
                LocaleList localeList = Resources.getSystem().getConfiguration().getLocales();
                AppLanguage language = null;
                if (localeList != null && localeList.size() > 0) {
                    language = AppLanguage.fromLocale(localeList.get(0));
                }
                if (language == null) {
                    language = AppLanguage.ENGLISH;
                }
                locale = language.locale;
            } else {
                AppLanguage language = AppLanguage.fromLocale(systemLocale);
                if (language == null) {
                    language = AppLanguage.ENGLISH;
                }
                locale = language.locale;
            }
        }

        Resources r = getApplication().getResources();
        Configuration configuration = r.getConfiguration();
        // The configuration is updated only when language or country differ from the current one,
        // since isSameLocale ignores script and variant.
        if (locale != null && !isSameLocale(locale, configuration.locale)) {
            if (Build.VERSION.SDK_INT >= 24) {
                configuration.setLocale(locale);
            } else {
                configuration.locale = locale;
            }

            r.updateConfiguration(configuration, r.getDisplayMetrics());
        }

        // 获取支持的语言列表
        AppLanguage[] supportedLanguages = getSupportedLanguages();
        // The default_language resource name is passed to EnumUtils.valueOf with the supported
        // list and ENGLISH as fallback. A null or AUTO result is replaced by ENGLISH, so
        // getCharsetName then returns a concrete charset.
        String langName = BarcodeWriter.getStringResource(ResourceIds.LanguageKeys.default_language, AppLanguage.ENGLISH.toString());
        languageSetting = EnumUtils.valueOf(supportedLanguages, langName, AppLanguage.ENGLISH);
        if (languageSetting == null || languageSetting == AppLanguage.AUTO) {
            languageSetting = AppLanguage.ENGLISH;
        }

        scheduleVisibilityCheck(2000);
        registerScreenReceiver();
    }

    public static boolean isDebugEnabled() {
        // Gives the same result as isDebugBuild.
        if (isDebugBuild())
            return true;
        else
            return false;
    }

    @Override
    final protected void attachBaseContext(Context base) {
        Log.d(null, "Application attachBaseContext()");
        // MultiDex.install runs after the base context is attached and before onCreate, so classes
        // from secondary dex files are available from onCreate on.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    final public void onLowMemory() {
        super.onLowMemory();
        LOG.info("Application onLowMemory()");
    }

    @Override
    final public void onConfigurationChanged(Configuration newConfig) {
        LOG.info("Application onConfigurationChanged()");
        // 语言设置改变了，须要重启APP
        AppLanguage appLanguage = getSavedLanguage();
        // Restart only applies when the language is AUTO and the resolved locale differs from the
        // new configuration. In that case the app returns to the main activity and kills its
        // process, skipping super. Every other change goes to super.
        if (appLanguage == AppLanguage.AUTO) {
            if (locale != null) {
                if (!isSameLocale(locale, newConfig.locale)) {
                    DzWindow.backToMainActivity();
                    restartApp();
                    return;
                }
            }
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    final public void onTerminate() {
        LOG.info("Application onTerminate()");
        super.onTerminate();
    }

    /**
     * Each constant carries a locale, a display-name resource id, a short code and a charset name;
     * only the locale and charset are stored. From API 21 the Chinese locales include a Hans or
     * Hant script so the script checks below can tell them apart.
     */
    public enum AppLanguage {
        AUTO        (null,                                               ResourceIds.LanguageKeys.language_auto, null,   null),
        SIMPLIFIED_CHINESE  (Build.VERSION.SDK_INT >= 21 ? new Locale.Builder().setLanguage("zh").setScript("Hans").setRegion("CN").build() : Locale.SIMPLIFIED_CHINESE,
                                                         ResourceIds.LanguageKeys.language_simplified_chinese,  "zh", "GBK"),
        TRADITIONAL_CHINESE (Build.VERSION.SDK_INT >= 21 ? new Locale.Builder().setLanguage("zh").setScript("Hant").setRegion("TW").build() : Locale.TRADITIONAL_CHINESE,
                                                         ResourceIds.LanguageKeys.language_traditional_chinese, "tc", "BIG5"),
        ENGLISH             (Locale.US,                   ResourceIds.LanguageKeys.language_english,   "en", "ISO8859-1"),
        KOREAN              (Locale.KOREA,                ResourceIds.LanguageKeys.language_korean,   "kr", "EUC-KR"),
        PORTUGAL            (new Locale("pt", "PT"),      ResourceIds.LanguageKeys.language_portuguese,        "pt", "ISO-8859-1"),
        JAPANESE            (Locale.JAPAN,                ResourceIds.LanguageKeys.language_japanese,         "jp", "Shift_JIS"),
        GERMAN              (Locale.GERMANY,              ResourceIds.LanguageKeys.language_german,         "de", "ISO-8859-1"),
        ITALIAN             (Locale.ITALIAN,              ResourceIds.LanguageKeys.language_italian,        "it", "ISO-8859-1"),
        FRANCE              (Locale.FRANCE,               ResourceIds.LanguageKeys.language_french,         "fr", "ISO-8859-1"),
        SPANISH             (new Locale("es", "ES"),      ResourceIds.LanguageKeys.language_spanish,        "es", "ISO-8859-1"),
        RUSSIA              (new Locale("ru", "RU"),      ResourceIds.LanguageKeys.language_russian,         "ru", "ISO-8859-1"),
        NEDERLANDS          (new Locale("nl", "NL"),      ResourceIds.LanguageKeys.language_dutch,        "nl", "ISO8859-1"),
        NORWAY              (new Locale("no", "NO"),      ResourceIds.LanguageKeys.language_norwegian,         "no", "ISO8859-1"),
        VIETNAM             (new Locale("vi", "VN"),      ResourceIds.LanguageKeys.language_vietnamese,        "vi", "ISO8859-1");

        public final Locale locale;    // 该语言文字对应的Locale
        public final String charsetName;    // 该语言文字对应的字节转换decode，这里定义，用于转换字符串

        AppLanguage(Locale locale, int nameResId, String short_name, String charset_name) {
            this.locale = locale;
            this.charsetName = charset_name;
        }

        /**
         * Walks the supported languages in enum order and returns the first match, or null. The
         * language_match_mode resource chooses the test: "region" compares country, "language"
         * compares language with the Chinese variant check, and anything else (including empty)
         * compares language and country. For example, in "language" mode zh_TW fails
         * SIMPLIFIED_CHINESE (TW marks it traditional) and matches TRADITIONAL_CHINESE.
         */
        public static AppLanguage fromLocale(Locale locale) {
            if (locale == null) {
                return null;
            }

            String mode = BarcodeWriter.getStringResource(ResourceIds.LanguageKeys.language_match_mode, null);
            AppLanguage[] supportedLanguages = getSupportedLanguages();
            for (AppLanguage appLanguage : supportedLanguages) {
                if (!StringUtils.isEmpty(mode)) {
                    switch (mode) {
                        case "all":
                        default: {
                            // AUTO never matches here because its locale is null and the argument
                            // is not.
                            if (isSameLocale(locale, appLanguage.locale)) {
                                return appLanguage;
                            }
                            break;
                        }

                        case "region": {
                            if (isSameRegion(locale, appLanguage.locale)) {
                                return appLanguage;
                            }
                            break;
                        }

                        case "language": {
                            if (isSameLanguage(locale, appLanguage.locale)) {
                                return appLanguage;
                            }
                            break;
                        }
                    }
                } else if (isSameLocale(locale, appLanguage.locale)) {
                    return appLanguage;
                }
            }

            return null;
        }

        public static boolean isChineseLocale(Locale locale) {
            if (locale == null) {
                return false;
            }

            // Chinese means the language code is exactly zh, whatever the script or region.
            return Dispatcher.contains(new String[] {"zh"}, locale.getLanguage());
        }

        private static boolean isSimplifiedChinese(Locale locale) {
            if (locale == null) {
                return false;
            }

            // A Hans or Hant script decides when present. Otherwise any region besides HK, MO and
            // TW counts as simplified, so zh_SG and a bare zh both qualify.
            if (Dispatcher.contains(new String[] {"zh"}, locale.getLanguage())) {
                if (Build.VERSION.SDK_INT >= 21) {
                    if (Dispatcher.contains(new String[] {"Hans"}, locale.getScript())) {
                        return true;
                    } else if (Dispatcher.contains(new String[]{"Hant"}, locale.getScript())) {
                        return false;
                    }
                }

                if (!Dispatcher.contains(new String[]{"HK", "MO", "TW"}, locale.getCountry())) {
                    return true;
                }
            }

            return false;
        }

        private static boolean isTraditionalChinese(Locale locale) {
            if (locale == null) {
                return false;
            }

            // Mirror of isSimplifiedChinese: a Hant script, or with no script a region of HK, MO
            // or TW, means traditional.
            if (Dispatcher.contains(new String[] {"zh"}, locale.getLanguage())) {
                if (Build.VERSION.SDK_INT >= 21) {
                    if (Dispatcher.contains(new String[] {"Hant"}, locale.getScript())) {
                        return true;
                    } else if (Dispatcher.contains(new String[]{"Hans"}, locale.getScript())) {
                        return false;
                    }
                }

                if (Dispatcher.contains(new String[]{"HK", "MO", "TW"}, locale.getCountry())) {
                    return true;
                }
            }

            return false;
        }

        public static boolean isSameChineseVariant(Locale lhs, Locale rhs) {
            // True only when both locales are Chinese and both fall on the same side; a null
            // argument gives false.
            if (lhs == null || rhs == null) return false;

            if (isChineseLocale(lhs) && isChineseLocale(rhs)) {
                if (isSimplifiedChinese(lhs) && isSimplifiedChinese(rhs)) return true;
                if (isTraditionalChinese(lhs) && isTraditionalChinese(rhs)) return true;
            }

            return false;
        }
    }

    /**
     * The supported_languages resource is a semicolon-separated list of enum names. The result
     * follows enum order, not list order, so "ENGLISH;SIMPLIFIED_CHINESE" yields
     * [SIMPLIFIED_CHINESE, ENGLISH]. An empty resource gives an empty array, and names that match
     * no constant are skipped.
     */
    public static AppLanguage[] getSupportedLanguages() {
        ArrayList<AppLanguage> list = new ArrayList<AppLanguage>();
        AppLanguage[] all_languages = AppLanguage.values();
        String langList = BarcodeWriter.getStringResource(ResourceIds.LanguageKeys.supported_languages, null);
        String[] names = StringUtils.isEmpty(langList) ? null : langList.split(";");
        if (!Dispatcher.isEmpty(names)) {
            for (AppLanguage language : all_languages) {
                if (Dispatcher.contains(names, language == null ? null : language.name())) {
                    list.add(language);
                }
            }
        }
        return list.toArray(new AppLanguage[0]);
    }

    private static AppLanguage getSavedLanguage() {
        AppLanguage[] supportedLanguages = getSupportedLanguages();
        String langList = BarcodeWriter.getStringResource(ResourceIds.LanguageKeys.supported_languages, null);
        String[] names = StringUtils.isEmpty(langList) ? null : langList.split(";");
        // The default is the supported entry named first in the resource list. With
        // "ENGLISH;SIMPLIFIED_CHINESE" that is index 1, ENGLISH. If the first name is not
        // supported the index stays 0.
        int defIndex = 0;
        if (!Dispatcher.isEmpty(names) && !Dispatcher.isEmpty(supportedLanguages)) {
            for (int i = 0; i < supportedLanguages.length; i++) {
                AppLanguage language = supportedLanguages[i];
                if (language != null && StringUtils.isEqual(language.name(), names[0])) {
                    defIndex = i;
                }
            }
        }
        // Looks up the "dz_language" config value among the supported languages, defaulting to
        // AUTO when none are supported.
        return Config.getEnum(supportedLanguages, "dz_language",
                Dispatcher.isEmpty(supportedLanguages) ? AppLanguage.AUTO : supportedLanguages[defIndex]);
    }

    /**
     * Two nulls are equal. Only language and country are compared, so zh-Hans-CN equals zh_CN.
     */
    public static boolean isSameLocale(Locale lhs, Locale rhs) {
        if (lhs == null) {
            return rhs == null;
        } else if (rhs == null) {
            return false;
        }

        if (!StringUtils.isEqual(lhs.getLanguage(), rhs.getLanguage())) return false;
        if (!StringUtils.isEqual(lhs.getCountry(), rhs.getCountry())) return false;

        return true;
    }

    /**
     * Country only, so en_US and es_US count as the same region.
     */
    public static boolean isSameRegion(Locale lhs, Locale rhs) {
        if (lhs == null) {
            return rhs == null;
        } else if (rhs == null) {
            return false;
        }

        if (!StringUtils.isEqual(lhs.getCountry(), rhs.getCountry())) return false;

        return true;
    }

    public static boolean isSameLanguage(Locale lhs, Locale rhs) {
        if (lhs == null) {
            return rhs == null;
        } else if (rhs == null) {
            return false;
        }

        if (!StringUtils.isEqual(lhs.getLanguage(), rhs.getLanguage())) return false;

        // Two Chinese locales must also share the simplified or traditional variant, so zh_CN and
        // zh_TW do not match.
        if (AppLanguage.isChineseLocale(lhs) && AppLanguage.isChineseLocale(rhs)) {
            if (!AppLanguage.isSameChineseVariant(lhs, rhs)) return false;
        }

        return true;
    }

    public static Locale getLocale() {
        return locale;
    }

    // 获取字节转换charsetName
    public static String getCharsetName() {
        // Returns "GBK" when no specific language applies; this also covers the initial
        // SIMPLIFIED_CHINESE value before onCreate changes it.
        if (languageSetting == null || languageSetting == AppLanguage.AUTO) {
            return "GBK";
        }
        return languageSetting.charsetName;
    }

    // 重启APP
    private static void restartApp() {
        Config.getBoolean(ResourceStrings.get(ResourceIds.LanguageKeys.restart_flag), false);
        // Ends the process with killProcess on its own pid, with System.exit(1) following in case
        // killProcess returns.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    // 重启activity
    public static void relaunchApp() {
        try {
            // Without a tracked activity (always the case below SDK 29) the process is simply
            // ended.
            Activity activity = DzApplication.getTopActivity();
            if (activity == null) {
                restartApp();
                return;
            }

            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
            if (intent != null) {
                // NEW_TASK with CLEAR_TASK starts the launcher activity in a fresh task with no
                // older activities. The current one is finished and then the process is killed; if
                // there is no launch intent, only the process kill happens.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                activity.finish();
            }

            restartApp();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 标志应用的可见状态<br>
     * {@link DzApplication#getVisibility()}
     */
    public enum Visibility {
        Hidden,    // 表示应用已隐藏
        Visible,   // 表示应用可见
        Locked,    // 表示应用锁定，如锁屏状态等
    }
}
