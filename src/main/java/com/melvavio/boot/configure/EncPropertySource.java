/*
 * Lets Spring configuration hold RSA-encrypted values: a property name made of "ENC#" plus Base64
 * ciphertext resolves to the decrypted text. It is registered as a property source just after the
 * system environment. getProperty strips the prefix and calls decrypt, which uses a cached
 * private-key cipher. encrypt is the reverse and uses a cached public-key cipher to produce the
 * Base64 text that follows the prefix. Any crypto failure is logged and the name resolves to null.
 */
package com.melvavio.boot.configure;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertySource;

/**
 * 用于处理加密数据
 * 处理加密后的数据, 只支持RSA加密, 以ENC#为前缀,后面跟base64后的数据
 */
public class EncPropertySource extends PropertySource<Object> implements EnvironmentPostProcessor {
	private static final Logger logger = LoggerFactory.getLogger(EncPropertySource.class);
	/**
	 * The whole property name carries the data, so a lookup of "ENC#QUJD" decrypts the Base64 text
	 * "QUJD".
	 */
	private static final String BaseKey = "ENC#";
	/**
	 * Base64 text of a PKCS#8 private key, parsed in getPriCipher.
	 */
	private static final String privateKey =
			"MIICwwDMLIXQKskwgqeO8c4FJIASCDTLJqMfoxDaPaRTWfKZDSDPKwuoPpKuKSNmLpeSpvqhQ2AlmzSx"+
					"9nGj/7DSGjPg1o0OdLm/yvxVz8F2QwmQwzA1NuYYUIH524gW2EooCanLSnQrA8DyxdhnPRg/U1hCNI6R"+
					"c3pOsL9m8r0xETKmT3m5XpNh51RKwPZ1D7XApLBlVAT/SmJ+v4c4ztHDuwcbTnVMDXSZjTCT9z2M8J7n"+
					"hp/jUHIVjZjU/ygtK9B+9RK0rhfg2pviEYyPpUJZzWj5a9NLS7nbv4eVdu5z4Srl9uSxWnNvNkZjGpyQ"+
					"YpMOXIwL9Y3BLvUl2NrLGg12xCjDNJt50LTjHd9igI0tUeaMAHMew8145CpWzr5yt+i/E5/946DDDmK3"+
					"YQJBKVcwIGsfurx7t51XKNKe+7FihBBamaZk06ePrx+JaxtMHBrFQKC1qMlVCs2KRWH1DkB2g3Eoc3OQ"+
					"HHpNsaKnXYAJEJPLeem/Qa63DjbUVcwVPmqpjEvx6pES+lmJXCqMz9J7vq2mSTj3Ge7ExL1DRdHjqeIB"+
					"f7PlO3lK6B1N8camJc1wJdTYxqxueOTUSTx/kmmdWq5VnY5qegZGuStPO4hBL5ceqlW5bK0IzH+Lkezi"+
					"unpdXPfgIvDQufaxCKbB92+Eyp66ZBCBSqzvODzNu9zgbqnYnqKLMaOTASUl9GDHq7SaeIS+VTEMFcrr"+
					"ZXX4CImvRgz1Kg48RA9rX9CVtl6FSO5gJk4oBJGDZuwchlnGI+SnXefYOV9/zwkblceeFPmoMCLrpXc0"+
					"Ir7UT+07MVydnTx4RKFVfJxyotFXVFFXZxJRk2CoKuZ8ML==";
	/**
	 * Base64 text of an X.509-encoded public key, parsed in getPubCipher.
	 */
	private static final String publicKey =
			"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCzzEaG3gnj4Tgw2zp5zKn47wtiJo6Dp/Zxo/+QTzZw"+
					"J9YtWISmv8sW1bNF9QLmz8my+lKBk1CFO9dJQvFaYS8cQC5DH0egqcL6LlQo/1/bSkxfBHN6TojvG+KP"+
					"aiAh71dc/SW0299WDqiyd19ClcSSXjwjP0IE/nObt530FrKLrwIDAQAB";

	/**
	 * Both ciphers stay null until their getter first runs, then are reused for every later call.
	 */
	private Cipher priCipher = null;
	private Cipher pubCipher = null;

	public EncPropertySource(){
		super("enc");
	}

	@Override
	public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application){
		// Spring's addAfter throws if no source named "systemEnvironment" is present.
		environment.getPropertySources().addAfter("systemEnvironment", this);
	}

	@Override
	public Object getProperty(String name) {
		// Names without the prefix return null so Spring goes on to the next source.
		if(name.startsWith(BaseKey)){
			try {
				return decrypt(name.substring(BaseKey.length()));
			} catch (BadPaddingException | IllegalBlockSizeException | NoSuchPaddingException
					| NoSuchAlgorithmException | InvalidKeyException | InvalidKeySpecException e) {
				// Bad Base64 data or a wrong key surfaces here, and the property then looks absent
				// rather than failing startup.
				logger.error("{}",e);
			}
			return null;
		}

		return null;
	}

	public Cipher getPriCipher() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidKeySpecException {
		if(null==priCipher){
     		final RSAPrivateKey priKey = (RSAPrivateKey) KeyFactory.getInstance("RSA")
     				.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey)));
     		// The bare "RSA" transformation takes the provider's default mode and padding, so
     		// encrypt and decrypt must run on the same kind of provider.
     		priCipher = Cipher.getInstance("RSA");
     		priCipher.init(Cipher.DECRYPT_MODE, priKey);
     	}
		return priCipher;
	}

	public Cipher getPubCipher() throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException {
		if(null==pubCipher){
			final RSAPublicKey pubKey = (RSAPublicKey) KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
			pubCipher = Cipher.getInstance("RSA");
			pubCipher.init(Cipher.ENCRYPT_MODE, pubKey);
		}
		return pubCipher;
	}

	private String decrypt(String msg) throws BadPaddingException, IllegalBlockSizeException, InvalidKeySpecException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException{
		// Bytes become text in the platform default charset, matching the getBytes call in
		// encrypt.
		return new String(getPriCipher().doFinal(Base64.getDecoder().decode(msg)));
	}
	public String encrypt(String msg) throws BadPaddingException, IllegalBlockSizeException, InvalidKeySpecException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException{
		// The returned Base64 string, prefixed with "ENC#", is the name getProperty expects.
		return Base64.getEncoder().encodeToString(getPubCipher().doFinal(msg.getBytes()));
	}

}
