package com.cyvenor.android.core;

import com.cyvenor.android.task.GetDeskInfoTask;

/**
 * Starts a desk-info task only when the task held from an earlier call reports isAlive() false;
 * otherwise the new task is dropped without being started.
 */
public class DeskUpdateManager
{
    private static DeskUpdateManager mDeskUpdateManager;
    private static GetDeskInfoTask mCurrentGetDeskInfoTask;

    private DeskUpdateManager()
    {
    }

    public static DeskUpdateManager getInstance()
    {
        if (mDeskUpdateManager == null)
        {
            mDeskUpdateManager = new DeskUpdateManager();
        }

        return mDeskUpdateManager;
    }

    public void updateDeskInfo(GetDeskInfoTask task)
    {
        if (mCurrentGetDeskInfoTask == null)
        {
            // On the first call the new task is held here, is found not alive below, and is
            // started.
            mCurrentGetDeskInfoTask = task;
        }

        if (mCurrentGetDeskInfoTask.isAlive() == false)
        {
            mCurrentGetDeskInfoTask = task;
            mCurrentGetDeskInfoTask.start();
        }
    }
}
