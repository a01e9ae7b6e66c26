/*
 * Maps a catch-up mode name to a numeric id and back, fills time placeholders in a URL template,
 * and checks whether a configured mode is usable. Callers set urlTemplate and bufferMs, then call
 * validate, which returns this or null.
 */
package com.belrivio.pp.catchup;

import android.text.TextUtils;

public class CatchupMode {
  public int modeId = 0;
  public String urlTemplate;
  public long bufferMs = 0;

  public CatchupMode(String modeName) {
    this.urlTemplate = null;
    // Matching ignores case; a null or unknown name leaves modeId 0, which validate rejects.
    if("default".equalsIgnoreCase(modeName))
      modeId = 1;
    else if("append".equalsIgnoreCase(modeName))
      modeId = 2;
    else if("ez-ts".equalsIgnoreCase(modeName))
      modeId = 4;
    else if("fs".equalsIgnoreCase(modeName))
      modeId = 5;
    else if("xc".equalsIgnoreCase(modeName))
      modeId = 3;
  }

  public String getModeName() {
    switch(modeId) {
    case 1:
      return "default";
    case 2:
      return "append";
    case 5:
      return "fs";
    case 4:
      return "ez-ts";
    case 3:
      return "xc";
    }
    return null;
  }

  public String buildUrl(long start, long now) {
    if(urlTemplate == null)
      return null;
    // Each placeholder matches in any case and gets whole seconds: start 60000 and now 180000 give
    // start 60, timestamp 180, offset 120.
    return urlTemplate
        .replaceAll("(?i)\\$\\{start\\}", Long.toString(start / 1000))
        .replaceAll("(?i)\\$\\{timestamp\\}", Long.toString(now / 1000))
        .replaceAll("(?i)\\$\\{offset\\}", Long.toString((now - start) / 1000));
  }

  public CatchupMode validate() {

    if(bufferMs < 0) bufferMs = 0;

    switch(modeId) {
    case 1:
    case 2:
      if(TextUtils.isEmpty(urlTemplate))
        return null;
      return this;
    case 4:
      // For "ez-ts" the template holds the buffer length in minutes
      if(TextUtils.isEmpty(urlTemplate))
        return null;
      try {
        // A template of "30" gives 30 × 60 × 1000 = 1800000 ms.
        bufferMs = Integer.parseInt(urlTemplate) * 60 * 1000L;
      } catch(Exception e) {
        return null;
      }
      if(bufferMs <= 0)
        return null;
      return this;
    case 3:
    case 5:
      return this;
    default:
      return null;
    }
  }
}
