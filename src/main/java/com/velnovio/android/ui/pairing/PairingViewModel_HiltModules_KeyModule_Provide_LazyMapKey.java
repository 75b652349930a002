package com.velnovio.android.ui.pairing;

public final class PairingViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must equal the fully qualified PairingViewModel class name, or lookups by that key miss.
   */
  public static String lazyClassKeyName = "com.velnovio.android.ui.pairing.PairingViewModel";

  // Keeps a reference to the class so it is retained alongside its key name.
  static PairingViewModel keepFieldType;
}
