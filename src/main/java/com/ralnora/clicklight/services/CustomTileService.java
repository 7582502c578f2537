/*
 * Keeps a Quick Settings tile in step with a light run by LightService. A tap only sends a toggle
 * request to LightService, and the tile changes once a status broadcast arrives. While the panel
 * listens, the tile first shows the stored state, then a receiver follows each status change. The
 * receiver is registered in onStartListening and removed in onStopListening, so those two calls
 * must stay paired.
 */
package com.ralnora.clicklight.services;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.ralnora.clicklight.utils.Utils;

@TargetApi(Build.VERSION_CODES.N)
public class CustomTileService extends TileService {
    private boolean lightOn;
    private Tile tile;
    private BroadcastReceiver lightReceiver;

    private void setTileState(boolean lightOn) {
        // updateTile is needed because setState alone changes only the local Tile object, not what
        // the panel shows.
        tile.setState(lightOn ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.updateTile();
    }

    @Override
    public void onClick() {
        Utils.logInfo("ClickLight.CustomTileService", "onClick");
        startService(new Intent(CustomTileService.this, LightService.class)
                .setAction("ClickLight.LightService.ToggleLight"));
    }

    @Override
    public void onTileAdded() {

    }

    @Override
    public void onTileRemoved() {

    }

    @Override
    public void onStartListening() {
        Utils.logInfo("ClickLight.CustomTileService", "onStartListening");
        // The saved flag, false when absent, gives the tile a state before any broadcast arrives.
        lightOn = getSharedPreferences("ls_settings", MODE_MULTI_PROCESS)
                .getBoolean("lightOn", false);
        tile = getQsTile();
        setTileState(lightOn);

        lightReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "ClickLight.LightService.LightStatusChanged":
                        // Each status broadcast carries the light's state, also after a failed
                        // toggle that leaves the light off.
                        lightOn = intent.getBooleanExtra("lightOn", false);
                        setTileState(lightOn);
                        break;
                }
            }
        };
        // A new receiver is made for every listening period, and the field holds only the latest
        // one for onStopListening to unregister.
        registerReceiver(lightReceiver, new IntentFilter("ClickLight.LightService.LightStatusChanged"));
    }

    @Override
    public void onStopListening() {
        Utils.logInfo("ClickLight.CustomTileService", "onStopListening");
        unregisterReceiver(lightReceiver);
    }
}
