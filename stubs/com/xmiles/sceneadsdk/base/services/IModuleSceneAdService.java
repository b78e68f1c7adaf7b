package com.xmiles.sceneadsdk.base.services;

import android.app.Application;

/** Plain stand-in for the scene ad SDK's service that the game registers at start-up. */
public interface IModuleSceneAdService {
    Application getApplication();
}
