package com.nortalix.bsplayeran.gcast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.List;

public class BPCastOptionsProvider implements OptionsProvider {
  @Override
  public CastOptions getCastOptions(Context context) {
    // Cast options with the receiver application id set as the only option.
    return new CastOptions.Builder().setReceiverApplicationId("YOUR_CAST_RECEIVER_APP_ID").build();
  }

  @Override
  public List<SessionProvider> getAdditionalSessionProviders(Context context) {
      // Returns null rather than an empty list for additional session providers.
      return null;
  }
}
