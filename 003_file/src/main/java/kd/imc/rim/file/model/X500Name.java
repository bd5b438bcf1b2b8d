/*
 * Wraps a BouncyCastle X500Name built from an ASN.1 sequence and exposes only its text form
 * through toString.
 */
package kd.imc.rim.file.model;

import org.bouncycastle.asn1.ASN1Sequence;

/**
 * 证书主题(DN)，由BouncyCastle的X500Name解析并格式化，如 "CN=xx,O=xx,C=CN"
 */
public class X500Name {

    private final org.bouncycastle.asn1.x500.X500Name name;

    public X500Name(ASN1Sequence seq) {
        this.name = org.bouncycastle.asn1.x500.X500Name.getInstance(seq);
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
