/*
 * Shows a QR code for one device so that another phone can add it. onCreate takes the device JSON
 * from the "json" extra, wraps it as {"sharedDevice": device} and passes the text to generateQR,
 * which draws it into the image view. A JSON or encoding error is printed, and the image view
 * keeps whatever the layout gave it.
 */
package com.example.josea.nswitchproductapp;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareDeviceActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_activity);
        Bundle b = getIntent().getExtras();
        String deviceString = b.getString("json");
        try {
            JSONObject json = new JSONObject(deviceString);
            JSONObject jsonObject = new JSONObject().put("sharedDevice", json);
            generateQR(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void generateQR(String content) {
        QRCodeWriter writer = new QRCodeWriter();
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            int width = displayMetrics.widthPixels;

            // Asks for a square of the screen width minus 30 pixels, so 1050 by 1050 on a
            // 1080-pixel-wide display. The bitmap below takes its size from the matrix that comes
            // back.
            BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, width - 30, width - 30);
            int qrWidth = bitMatrix.getWidth();
            int qrHeight = bitMatrix.getHeight();
            Bitmap bmp = Bitmap.createBitmap(qrWidth, qrHeight, Bitmap.Config.RGB_565);
            for (int x = 0; x < qrWidth; x++) {
                for (int y = 0; y < qrHeight; y++) {
                    // Set modules become black pixels and the rest white; RGB_565 needs no alpha
                    // for a two-colour image.
                    bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            ((ImageView) findViewById(R.id.img_result_qr)).setImageBitmap(bmp);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }
}
