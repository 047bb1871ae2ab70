/*
 * An empty Application subclass that keeps Android's default Application behavior unchanged.
 */
package com.elriria.trial.testimonyafter;

import android.app.Application;

public class IdentitySeventhDayApplication extends Application {
}
