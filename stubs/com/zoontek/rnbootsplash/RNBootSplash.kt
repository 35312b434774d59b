// Stand-in for react-native-bootsplash's native part (stubs/): applies the boot theme.
package com.zoontek.rnbootsplash

import android.app.Activity

object RNBootSplash {
  @JvmStatic fun init(activity: Activity, themeResId: Int) {
    activity.setTheme(themeResId)
  }
}
