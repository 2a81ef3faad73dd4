package com.nortalix.bsplayeran.gcast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.f;
import com.google.android.gms.cast.framework.l;

import java.util.List;

public class BPCastOptionsProvider implements f {
  @Override
  public CastOptions a(Context context) {
    // Cast options with the receiver application id set as the only option.
    return new CastOptions.a_2().a("YOUR_CAST_RECEIVER_APP_ID").a();
  }

  @Override
  public List<l> b(Context context) {
      // Returns null rather than an empty list for additional session providers.
      return null;
  }
}
