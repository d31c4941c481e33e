/*
 * Startup wiring that connects window tracking and the event dispatcher to the app.
 */
package com.syrovia.common;

import android.app.Application;

import com.syrovia.view.DzWindow;
import com.syrovia.view.UiThread;

/* 应用启动时的初始化，由DzApplication.onCreate调用。 */
public final class Bootstrap {

    /* 开始跟踪激活的Activity，并在主线程上分发应用事件。 */
    public static void start() {
        Application app = DzApplication.getApplication();
        // Without a cached Application only window registration is skipped; the handler is still
        // installed.
        if (app != null) {
            DzWindow.register(app);
        }
        DzApplication.init(UiThread.getHandler());
    }
}
