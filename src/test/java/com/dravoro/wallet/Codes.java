package com.dravoro.wallet;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** What a store's scanner reads off the QR codes the app shows. */
final class Codes {
    private Codes() {}

    /** The text of the QR code an image view shows (read as the clean image it is: a scanner's search for its corners misses some codes). */
    static String read(ImageView v) throws Exception {
        // The view must show a BitmapDrawable; any other drawable, or none, makes this line throw.
        Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // A picture without a readable code throws ZXing's NotFoundException, so the test fails
        // here rather than comparing null.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    /** A code the app encrypted for the store's scanner (AES key: SHA-256 of the app's QR key; IV first). */
    static String decrypt(String base64) throws Exception {
        // The bytes are a 16-byte IV, then the ciphertext: 48 bytes give 32 bytes, two AES blocks.
        byte[] all = Base64.getDecoder().decode(base64);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256")
                .digest("YOUR_QR_ENCRYPTION_KEY".getBytes(StandardCharsets.UTF_8)), "AES"), new IvParameterSpec(all, 0, 16));
        // A wrong key or altered bytes almost always fail the padding check and throw.
        return new String(c.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
    }
}
