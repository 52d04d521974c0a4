/*
 * Stand-in for the AgilePlugin framework (not served by any registry): the base Application of a plug-in.
 */
package com.calbetra.agileplugin.component;

import android.app.Application;

public class AgilePluginApplication extends Application {
}
