/*
 * Attaches a click handler to the bulb image of each home-screen widget instance being updated.
 * Tapping the bulb starts LightService with the ToggleLight action.
 */
package com.ralnora.clicklight.ui;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.ralnora.clicklight.R;
import com.ralnora.clicklight.services.LightService;

public class ClickLightWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
            // Request code 0 and an identical intent yield the same PendingIntent for every
            // instance, so all widgets fire the same toggle.
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent
                    (context, LightService.class).setAction("ClickLight.LightService" +
                    ".ToggleLight"), 0);
            remoteViews.setOnClickPendingIntent(R.id.imageView_bulb, pendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }
}
