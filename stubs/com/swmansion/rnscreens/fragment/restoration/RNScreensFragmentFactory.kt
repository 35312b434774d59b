// Stand-in for react-native-screens' native part (stubs/), built only inside a React Native Gradle build.
package com.swmansion.rnscreens.fragment.restoration

import androidx.fragment.app.FragmentFactory

class RNScreensFragmentFactory : FragmentFactory()
