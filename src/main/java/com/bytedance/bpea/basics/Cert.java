package com.bytedance.bpea.basics;

import org.json.JSONObject;

import qk.CertException;
import qk.ValidationContext;

/**
 * 证书：提供证书类型与令牌，并在校验阶段执行对应逻辑。
 */
public interface Cert {

    /** 返回证书类型。 */
    int certType();

    /** 返回证书令牌。 */
    String certToken();

    /**
     * 执行证书校验逻辑。
     *
     * @param context 校验上下文。
     * @throws CertException 校验失败时抛出。
     */
    void validate(ValidationContext context) throws CertException;

    /**
     * 将证书信息序列化为 {@link JSONObject}。
     *
     * @return 包含证书相关信息的 {@link JSONObject}
     */
    JSONObject toJSON();
}
