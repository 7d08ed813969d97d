package com.bytedance.bpea.basics

/** The kinds of certificate; [type] is the number a Cert reports. */
enum class CertType(val type: Int) {
    TOKEN_CERT(1),
}
