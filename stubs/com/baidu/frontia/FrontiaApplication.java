// Stand-in for Baidu Frontia (com.baidu.frontia), which no Maven repository serves; used only by the old GADApplication.
package com.baidu.frontia;

import android.app.Application;

/**
 * The application base of Baidu's services; adds nothing to Application here.
 */
public class FrontiaApplication extends Application {
}
