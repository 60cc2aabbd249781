package org.renritro.spark;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.XPP3Reader;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Static class bundles up common, well used encoding and decoding logic
 * for the plugin.
 */
public final class EncodingUtils
{
	/** max clear text block size for 2048 bit RSA with PKCS1 padding */
    private static final int M_EncBlockSz = (2 * 1024 / 8) - 11;
    /** encrypted block size for 2048 bit RSA */
    private static final int M_DecBlockSz = 2 * 1024 / 8;
    /** choice code for email, per SubjectAltNames structure */
    private static final int M_rfc822Name = 1;

    /** cert begin */
    public static final String M_CertSt = "-----BEGIN CERTIFICATE-----";
    /** cert end */
    public static final String M_CertEnd = "-----END CERTIFICATE-----";
    
	/**
	 * Wrapper to first format the base64 certificate, then do the standard 
	 * JRE certificate decode.  Will return null if anything goes wrong, else
	 * returns the certificate object.
	 * @param b64Str formatted base64 certificate string
	 * @return the certificate, or null on error
	 */
	public static X509Certificate getCertFromBase64Str(String b64Str)
	{
		/* if we have no cert, stop now */
		if ((b64Str == null) || (b64Str.isEmpty()))
			return null;
		String input = null;
		/* does it need wrapping? */
		if (!b64Str.startsWith(M_CertSt))
		{
			StringBuilder builder = new StringBuilder();
			builder.append(M_CertSt);
			builder.append("\n");
			builder.append(b64Str.trim().replace(' ', '\n'));
			builder.append("\n");
			builder.append(M_CertEnd);
			input = builder.toString();
		}
		else
			/* it came down already augmented by begin and end */
			input = b64Str;
		/* now we can decode it */
		ByteArrayInputStream certInput =
			new ByteArrayInputStream(input.getBytes());
		CertificateFactory cf = null;
		X509Certificate cert = null;
		try
		{
			cf = CertificateFactory.getInstance("X.509");
			cert = (X509Certificate)cf.generateCertificate(certInput);
		}
		catch (CertificateException ce)
		{
			Log.error("Could not get X.509 cert factory, or bad cert spec", ce);
			return null;
		}
		return cert;
	}

	/**
	 * Build a public key from the Base64 key string and return it to the caller.
	 * @param b64Str - Base 64 string already formatted and ready to decode
	 * @return null on error, else the public key
	 */
	public static PublicKey getPubkeyFromBase64Str(String b64Str)
	{
		if ((b64Str == null) || (b64Str.isEmpty()))
			return null;
        /* long blob of bits, pull out the components */
        byte[] pubKeyBytes = StringUtils.decodeBase64(b64Str);
        X509EncodedKeySpec eks = new X509EncodedKeySpec(pubKeyBytes);
        PublicKey pubKey = null;
        KeyFactory keyFactory = null;
        try
        {
        	keyFactory = KeyFactory.getInstance("RSA");
        }
        catch (NoSuchAlgorithmException nsae)
        {
        	Log.error("Bad key factory algorithm", nsae);
        	return null;
        }
        try
        {
        	pubKey = keyFactory.generatePublic(eks);
        }
        catch (InvalidKeySpecException ikse)
        {
        	Log.error("Bad pubkey specification", ikse);
        	return null;
        }
		return pubKey;
	}

	/**
	 * Build a private key from the Base64 key string and return it to the caller.
	 * @param b64Str - Base 64 string already formatted and ready to decode
	 * @return null on error, else the private key
	 */
	public static PrivateKey getPrivkeyFromBase64Str(String b64Str)
	{
		if ((b64Str == null) || (b64Str.isEmpty()))
			return null;
        /* long blob of bits, pull out the components */
        byte[] privKeyBytes = StringUtils.decodeBase64(b64Str);
        PKCS8EncodedKeySpec eks = new PKCS8EncodedKeySpec(privKeyBytes);
        PrivateKey privKey = null;
        KeyFactory keyFactory = null;
        try
        {
        	keyFactory = KeyFactory.getInstance("RSA");
        }
        catch (NoSuchAlgorithmException nsae)
        {
        	Log.error("Bad key factory algorithm", nsae);
        	return null;
        }
        try
        {
        	privKey = keyFactory.generatePrivate(eks);
        }
        catch (InvalidKeySpecException ikse)
        {
        	Log.error("Bad privkey specification", ikse);
        	return null;
        }
		return privKey;
	}

	/**
	 * Pull the renritro number out of the given certificate and return. If no
	 * VS number found, will return null.
	 * @param cert cert to pull from
	 * @return null if not found, else the value string
	 */
	public static String getVSNumFromCert(X509Certificate cert)
	{
    	/* get subject alternatives from the cert */
    	Collection<List<?>> nameExts = null;
    	try
    	{
    		nameExts = cert.getSubjectAlternativeNames();
    	}
    	catch(CertificateParsingException cpe)
    	{
    		Log.error("error getting VS# from cert", cpe);
    		return null;
    	}
		if (nameExts == null)
		{
			Log.error("VS# not found in certificate");
			return null;
		}
		/* walk list of altnames, get the rfc822Name entry, aka vsnum */
		Iterator<List<?>> nameIt = nameExts.iterator();
		String vsNum = null;
		while (nameIt.hasNext())
		{
			List<?> nameExt = nameIt.next();
			Integer nameType = (Integer)nameExt.get(0);
			if (nameType.intValue() == M_rfc822Name)
			{
				vsNum = (String)nameExt.get(1);
				break;
			}
		}
		if (vsNum == null)
			Log.error("VS# not found in certificate");
		return vsNum;
	}


	/**
     * Given a String, encrypt it with the given public key and then 
     * base64 encode it.  Returns the resulting string.  If any problems, 
     * returns null.<br>
     * <br>
     * Encryption algorithm 2048 bit RSA with PKCS1Padding, block size 256 bytes
     * @param data the thing to get encrypted
     * @param key the public key to use
     * @return the encrypted message, base64 encoded
     */
    public static String makeBase64PubkeyEncStr(String data, PublicKey key)
    {
    	if ((data == null) || (data.isEmpty()) || (key == null))
    		return null;
    	Cipher pubkeyCipher = null;
    	boolean gotErr = false;
    	KeyFactory keyFactory = null;
    	try
    	{
    		keyFactory = KeyFactory.getInstance("RSA");
    		pubkeyCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    		pubkeyCipher.init(Cipher.ENCRYPT_MODE, key);
    	}
    	catch(NoSuchAlgorithmException nsae)
    	{
    		Log.error("Unable to encrypt string with pubkey", nsae);
    		gotErr = true;
    	}
    	catch(NoSuchPaddingException nspe)
    	{
    		Log.error("Unable to encrypt string with pubkey", nspe);
    		gotErr = true;
    	}
    	catch(InvalidKeyException ike)
    	{
    		Log.error("Bad pubkey for encrypting string", ike);
    		gotErr = true;
    	}
    	if (gotErr)
    		return null;
    	/* Read the data, encrypt, write out.  Repeat.  Each input block is
    	 * a full M_EncBlockSz buffer; the last, partial block is padded with
    	 * zero bytes, which the receiver strips after decryption.
    	 */
    	ByteArrayInputStream encInput =
    		new ByteArrayInputStream(data.getBytes());
    	ByteArrayOutputStream encOutput = new ByteArrayOutputStream(1024);
    	byte[] ibuff = new byte[M_EncBlockSz];
    	int cnt = encInput.read(ibuff, 0, M_EncBlockSz);
    	while (cnt != -1)
    	{
    		byte[] obuff = null;
        	gotErr = false;
        	try
        	{
        		obuff = pubkeyCipher.doFinal(ibuff);
        	}
        	catch (IllegalBlockSizeException ibse)
        	{
        		Log.error("Bad block size encrypting string", ibse);
        		gotErr = true;
        	}
        	catch (BadPaddingException bpe)
        	{
        		Log.error("Bad padding encrypting string", bpe);
        		gotErr = true;
        	}
        	if (gotErr)
        		return null;
        	/* write out the encrypted block */
        	encOutput.write(obuff, 0, obuff.length);
        	/* and prepare for the next block */
        	ibuff = new byte[M_EncBlockSz];
        	cnt = encInput.read(ibuff, 0, M_EncBlockSz);
    	}
    	/* so now take the encrypted blocks and encode them B64 */
    	byte[] encBlob = encOutput.toByteArray();
    	return StringUtils.encodeBase64(encBlob, false);
    }


    /**
     * Given data and a DES key, encrypt and base64 encode it then return 
     * the formatted string.  If anything goes wrong, returns null.
     * @param encData clear text to encrypt
     * @param secKey key bytes, truncated or zero padded to 24 bytes
     * @return the encrypted data, base64 encoded
     */
    public static String makeBase64DESkeyEncStr(String encData, byte[] secKey)
    {
    	if ((encData == null) || (encData.isEmpty()) ||
    			(secKey == null) || (secKey.length == 0))
    		return null;
    	/* needs to be 3DES-sized key */
    	byte[] encKey = new byte[24];
    	int len = (secKey.length > 24) ? 24 : secKey.length;
    	System.arraycopy(secKey, 0, encKey, 0, len);
    	SecretKeySpec key = new SecretKeySpec(encKey, "DESede");
    	Cipher passphraseCipher = null;
    	boolean gotErr = false;
    	try
    	{
    		passphraseCipher = Cipher.getInstance("DESede");
    		passphraseCipher.init(Cipher.ENCRYPT_MODE, key);
    	}
    	catch(NoSuchAlgorithmException nsae)
    	{
    		Log.error("Unable to encrypt string with 3DES", nsae);
    		gotErr = true;
    	}
    	catch(NoSuchPaddingException nspe)
    	{
    		Log.error("Unable to encrypt string with 3DES", nspe);
    		gotErr = true;
    	}
    	catch(InvalidKeyException ike)
    	{
    		Log.error("Bad key for encrypting string with 3DES", ike);
    		gotErr = true;
    	}
    	if (gotErr)
    		return null;
    	byte[] encBlob = null;
    	gotErr = false;
    	try
    	{
    		encBlob = passphraseCipher.doFinal(encData.getBytes());
    	}
    	catch (IllegalBlockSizeException ibse)
    	{
    		Log.error("Bad block size 3DES encrypting string", ibse);
    		gotErr = true;
    	}
    	catch (BadPaddingException bpe)
    	{
    		Log.error("Bad padding 3DES encrypting string", bpe);
    		gotErr = true;
    	}
    	if (gotErr)
    		return null;
    	/* and encode it */
    	return StringUtils.encodeBase64(encBlob, false);
    }



    /**
     * Overload using Base64-encoded key as string.
     * @param encData clear text to encrypt
     * @param secKey Base64-encoded key
     * @return the encrypted data, base64 encoded
     */
    public static String makeBase64DESkeyEncStr(String encData, String secKey)
    {
    	if ((encData == null) || (encData.isEmpty()) ||
    			(secKey == null) || (secKey.isEmpty()))
    		return null;
    	return makeBase64DESkeyEncStr(encData, StringUtils.decodeBase64(secKey));
    }


    /**
     * Given data and a DES key, base64 decode and decrypt it then return 
     * the clear text string.  If anything goes wrong, returns null.
     * @param encData base64 encoded encrypted data
     * @param secKey key bytes, truncated or zero padded to 24 bytes
     * @return the clear text
     */
    public static String getStrFromBase64DESEnc(String encData, byte[] secKey)
    {
    	if ((encData == null) || (encData.isEmpty()) ||
    			(secKey == null) || (secKey.length == 0))
    		return null;
    	/* needs to be 3DES-sized key */
    	byte[] decKey = new byte[24];
    	int len = (secKey.length > 24) ? 24 : secKey.length;
    	System.arraycopy(secKey, 0, decKey, 0, len);
    	SecretKeySpec key = new SecretKeySpec(decKey, "DESede");
    	Cipher passphraseCipher = null;
    	boolean gotErr = false;
    	try
    	{
    		passphraseCipher = Cipher.getInstance("DESede");
    		passphraseCipher.init(Cipher.DECRYPT_MODE, key);
    	}
    	catch(NoSuchAlgorithmException nsae)
    	{
    		Log.error("Unable to decrypt string with 3DES", nsae);
    		gotErr = true;
    	}
    	catch(NoSuchPaddingException nspe)
    	{
    		Log.error("Unable to decrypt string with 3DES", nspe);
    		gotErr = true;
    	}
    	catch(InvalidKeyException ike)
    	{
    		Log.error("Bad key for decrypting string with 3DES", ike);
    		gotErr = true;
    	}
    	if (gotErr)
    		return null;
    	byte[] clearBlob = null;
    	gotErr = false;
    	try
    	{
    		clearBlob = passphraseCipher.doFinal(StringUtils.decodeBase64(encData));
    	}
    	catch (IllegalBlockSizeException ibse)
    	{
    		Log.error("Bad block size 3DES decrypting string", ibse);
    		gotErr = true;
    	}
    	catch (BadPaddingException bpe)
    	{
    		gotErr = true;
    	}
    	if (gotErr)
    		return null;
    	/* turn that into a string and return */
    	return new String(clearBlob);
    }


    /**
     * Overload using Base64-encoded key as string.
     * @param encData base64 encoded encrypted data
     * @param secKey Base64-encoded key
     * @return the clear text
     */
    public static String getStrFromBase64DESEnc(String encData, String secKey)
    {
    	if ((encData == null) || (encData.isEmpty()) ||
    			(secKey == null) || (secKey.isEmpty()))
    		return null;
    	return getStrFromBase64DESEnc(encData, StringUtils.decodeBase64(secKey));
    }


    /**
     * Given a Base64 encoding of an encrypted message and the [relative private key], 
     * decode it and decrypt it and return the resulting string.  If any problems, 
     * returns null.
     * 
     * @param encData the thing to get decrypted and decoded
     * @param privKey the private key to use in decryption
     * @return the decrypted message
     */
    public static String getStrFromBase64PubkeyEnc(String encData, PrivateKey privKey)
    {
    	if ((encData == null) || (encData.isEmpty()) || (privKey == null))
    		return null;
    	/* set up to decrypt */
    	Cipher privkeyCipher = null;
    	try
    	{
    		privkeyCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    		privkeyCipher.init(Cipher.DECRYPT_MODE, privKey);
    	}
    	catch(NoSuchAlgorithmException nsae)
    	{
    		Log.error("Unable to decrypt string with private key", nsae);
    		return null;
    	}
    	catch(NoSuchPaddingException nspe)
    	{
    		Log.error("Unable to decrypt string with private key", nspe);
    		return null;
    	}
    	catch(InvalidKeyException ike)
    	{
    		Log.error("Bad private key for decrypting string", ike);
    		return null;
    	}
    	/* base64 decode */
    	byte[] encDataBytes = StringUtils.decodeBase64(encData);
    	if (encDataBytes == null)
    		return null;
    	ByteArrayInputStream decInput =
    		new ByteArrayInputStream(encDataBytes);
    	ByteArrayOutputStream decOutput =
    		new ByteArrayOutputStream(encDataBytes.length / 2);
    	byte[] ibuff = new byte[M_DecBlockSz];
    	int cnt = decInput.read(ibuff, 0, M_DecBlockSz);
		boolean gotErr = false;
    	while (cnt != -1)
    	{
    		byte[] obuff = null;
    		try
    		{
    			obuff = privkeyCipher.doFinal(ibuff);
    		}
    		catch (IllegalBlockSizeException ibse)
    		{
    			Log.error("Bad block size decrypting with privkey", ibse);
    			gotErr = true;
    		}
    		catch (BadPaddingException bpe)
    		{
    			Log.error("Bad padding decrypting with privkey", bpe);
    			gotErr = true;
    		}
    		if (gotErr)
    			return null;
    		/* write out and set up for next */
    		decOutput.write(obuff, 0, obuff.length);
    		ibuff = new byte[M_DecBlockSz];
    		cnt = decInput.read(ibuff, 0, M_DecBlockSz);
    	}
    	/* the stream is now terminated by a trailing zero byte.  turn it 
    	 * back into a string so we can cut off garbage at the end.
    	 */
    	byte[] decBytes = decOutput.toByteArray();
    	String rawDecStr = new String(decBytes);
    	int trailIdx = rawDecStr.indexOf((char)0);
    	if (trailIdx != -1)
    		return rawDecStr.substring(0, trailIdx);
    	else
    		/* didn't have any trailing zeros for some reason, return
    		 * the raw string.
    		 */
    		return rawDecStr;
    }
    
    
    /**
     * Parse an XML string into a DOM Element.  Returns null on any parse error.
     * @param xmlStr XML text to parse
     * @return the root element, or null on error
     */
    public static final Element buildElement(String xmlStr)
    {
    	if ((xmlStr == null) || (xmlStr.isEmpty()))
    		return null;
    	boolean builtOk = true;
		XPP3Reader reader = new XPP3Reader();
		Document doc = null;
		try
    	{
			doc = reader.read(xmlStr.toCharArray());
    	}
    	catch (DocumentException de)
    	{
    		Log.error("parse error", de);
    		builtOk = false;
    	}
    	catch (IOException ioe)
    	{
    		Log.error("parse error", ioe);
    		builtOk = false;
    	}
    	catch (XmlPullParserException xppe)
    	{
    		Log.error("parse error", xppe);
    		builtOk = false;
    	}
    	/* finally hand back the document's root element */
    	if (builtOk)
    		return doc.getRootElement();
    	else
    		return null;
    }
}
