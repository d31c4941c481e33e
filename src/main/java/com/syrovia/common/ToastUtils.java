package com.syrovia.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.syrovia.view.UiThread;
import com.syrovia.view.ViewUtil;

/* 系统Toast类的包装，显示新的Toast时，会取消之前的Toast。 */
@SuppressLint("ShowToast")
public class ToastUtils {

    // 显示Toast
    public static void show(final CharSequence message) {
        // The context always comes from DzApplication. Without one, nothing is shown.
        final Context ctx = DzApplication.getContext();

        if (ctx != null) {
            // Building and showing happen on the UI handler's thread, because Toast needs a Looper
            // thread.
            UiThread.getHandler().post(new Runnable() {
                private Object tag = null;

                public final void run() {
                    // A null message is shown as empty text, always with LENGTH_LONG.
                    ToastUtils.show(makeToast(ctx, message == null ? "" : message, Toast.LENGTH_LONG), tag);
                }
            });
        }
    }

    // 显示指定的Toast，并记录其tag。
    @SuppressLint("ShowToast")
    public static void show(final Toast newToast, final Object tag) {
        if (newToast == null) {
            return;
        }

        synchronized (ToastUtils.class) {
            // cancel takes this same lock re-entrantly, so the previous toast is dropped before
            // the new one is recorded.
            cancel(null);
            toast = newToast;
            toastTag = tag;

            // 设置文字正中央显示。
            TextView messageView = ViewUtil.findViewByClass(newToast.getView(), TextView.class);
            if (messageView != null) {
                messageView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            }

            UiThread.getHandler().post(new Runnable() {
                public void run() {
                    // A toast replaced before this runs is never shown.
                    if (newToast == toast) {
                        newToast.show();
                    }
                }
            });

            // 延迟检查Toast的显示状态。
            UiThread.getHandler().postDelayed(new ToastChecker(newToast), 1000);
        }
    }

    /**
     * Polls the toast it was given, first after 1000 ms and then every 200 ms. It clears the
     * shared fields once the toast has shown and then hidden, or after 50 checks: about 1 s + 49 ×
     * 200 ms ≈ 10.8 s. A toast without a view is not polled; the fields keep it until the next show.
     */
    static final class ToastChecker implements Runnable {
        private Toast toast;
        private boolean wasShown;
        private int checkCount;

        public ToastChecker(Toast toast) {
            this.wasShown = false;
            this.checkCount = 0;
            this.toast = toast;
        }

        public final void run() {
            synchronized (ToastUtils.class) {
                if ( // 判断是否需要继续检查。
                        toast != ToastUtils.toast) {
                    toast.cancel();
                    return;
                }
                // A text toast on recent Android has no view to watch; it hides after its own
                // duration.
                if (toast.getView() == null) {
                    return;
                }

                // Toast是否显示在界面上。
                boolean isShown = toast.getView().isShown();

                // 总的检查次数
                ++checkCount;

                if (checkCount > 50) {
                    // 约10秒还未消失，就不再等待了。
                    toast.cancel();
                    ToastUtils.toast = null;
                    ToastUtils.toastTag = null;
                    LOG.error("Toast checking timeout.");
                } else if (wasShown && !isShown) {
                    // Toast已经显示，现在已隐藏。
                    ToastUtils.toast = null;
                    ToastUtils.toastTag = null;
                    LOG.info("Toast is hided.");
                } else {
                    // 每200毫秒检测一次。
                    wasShown = isShown;
                    UiThread.getHandler().postDelayed(this, 200);
                }
            }
        }
    }

    ;

    // 生成Toast对象
    public static Toast makeToast(Context context, CharSequence message, int duration) {
        // The text is set after creation, so any CharSequence, including styled text, is passed
        // through setText.
        Toast toast = Toast.makeText(context, "", duration);
        toast.setText(message);
        return toast;
    }

    // 取消当前Toast显示。
    private static boolean cancel(final Object tag) {
        final Toast toast;
        synchronized (ToastUtils.class) {
            if (ToastUtils.toast == null) {
                return false;
            }
            // The fields are cleared under the lock, and the actual cancel runs outside it.
            toast = ToastUtils.toast;
            ToastUtils.toast = null;
            ToastUtils.toastTag = null;
        }

        // Toast.cancel runs on the main thread, either directly or by posting to the UI handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            toast.cancel();
        } else {
            UiThread.getHandler().post(new Runnable() {
                public void run() {
                    toast.cancel();
                }
            });
        }

        return true;
    }

    protected static Toast toast = null;
    protected static Object toastTag = null;

    public static final Logger LOG = Logger.getLogger("DzCommon");
}
