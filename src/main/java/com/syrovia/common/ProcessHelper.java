/*
 * Enum singleton that logs a process's pid and name when it attaches.
 */
package com.syrovia.common;

import android.app.Application;
import android.os.Build;
import android.os.Process;

/* 应用进程的信息 */
public enum ProcessHelper {
    INSTANCE;

    /* 进程创建Application时调用，记下进程号和进程名。 */
    public void attach(Application app) {
        // Application.getProcessName exists only from API 28, so older devices log without a name.
        String name = Build.VERSION.SDK_INT >= 28 ? " " + Application.getProcessName() : "";
        DzApplication.LOG.info("Process " + Process.myPid() + name + " attached " + app.getPackageName());
    }
}
