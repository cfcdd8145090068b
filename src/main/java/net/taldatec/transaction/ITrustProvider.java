/*
 * Supplies signatures, hex certificate serials, an AES key and related strings; two of the lookups
 * may throw IOException.
 */
package net.taldatec.transaction;

import java.io.IOException;

public interface ITrustProvider {

  String getTrustSignature(String data) throws IOException;

  String getJWSSignature(String machineCode);

  String getTrustCertSerialHex() throws IOException;

  String getCertSerialHex();

  String getAesKey();

  String getPosNm();

  String getAlgSig();
}
