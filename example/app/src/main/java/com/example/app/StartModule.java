/*
 * InitTask class whose empty start method carries InitTime naming LogTask, then CacheTask.
 */
package com.example.app;

import tv.athena.init.annotation.InitTask;
import tv.athena.init.annotation.InitTime;

@InitTask
public class StartModule {
    @InitTime(task = {LogTask.class, CacheTask.class})
    public void start() {
    }
}
