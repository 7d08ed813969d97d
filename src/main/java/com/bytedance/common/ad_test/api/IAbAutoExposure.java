package com.bytedance.common.ad_test.api;

/** An A/B experiment whose exposure value is read when the experiment is looked at. */
public interface IAbAutoExposure {
    Object resolveExposure();

    String getExperimentKey();
}
