/*
 * Supplies the exposure value for the text organization link experiment under a fixed experiment
 * key. resolveExposure returns false whenever AbConfig.enabled is off, and otherwise returns the
 * boolean that ExperimentHub yields for ExposureKey and ExposureDefault.
 */
package com.bytedance.common.ad_test.experiment;

import com.bytedance.apm6.hub.ExperimentHub;
import com.bytedance.common.ad_test.api.IAbAutoExposure;
import com.ss.android.ugc.aweme.framework.services.annotation.ServiceImpl;

import uk.ExposureDefault;
import uk.ExposureKey;

import un.AbConfig;

@ServiceImpl
public final class TextOrganizationLinkOptAutoExposure implements IAbAutoExposure {
  public final String experimentKey = "mobile_text_organization_link_opt";

  @Override
  public Object resolveExposure() {
    boolean exposed;
    if (!AbConfig.enabled) {
      exposed = false;
    } else {
      exposed =
          ((Boolean) ExperimentHub.getValue(ExposureKey.INSTANCE, ExposureDefault.INSTANCE))
              .booleanValue();
    }
    // The boolean is autoboxed because the interface declares an Object result.
    return exposed;
  }

  @Override
  public String getExperimentKey() {
    return this.experimentKey;
  }
}
