/*
 * Lets the user choose where a new memory comes from and reports the choice as the result code: 1
 * for the camera, 2 for the gallery. The camera choice first goes through
 * AppHelper.requestPermissions for storage and camera access with request code 3. If that call
 * reports the permissions already held, the activity finishes at once; otherwise it waits for
 * onRequestPermissionsResult. The activity itself is the PermissionCallback passed to that
 * request.
 */
package br.com.eltara;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;

import br.com.eltara.prefs.AppHelper;

import com.eltara.uiw.R;

public class NewMemoryOptionsActivity extends AppCompatActivity implements JavaActivity.PermissionCallback {

        @Override
        public void onPermissionGranted() {
            // Result code 1 tells the caller the camera was chosen.
            setResult(1);
            finish();
        }

        /**
         * A later grant of the camera request (3) arrives here; it is handed on to
         * onPermissionGranted only when every asked permission is granted.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // Starts true only for request code 3 with a non-empty result, and each entry must be
            // granted. For example, grants of GRANTED, DENIED, GRANTED give false and the activity
            // stays open; an empty array, as from an interrupted request, also gives false.
            boolean allGranted = requestCode == 3 && grantResults.length > 0;
            for (int result : grantResults) {
                allGranted &= result == PackageManager.PERMISSION_GRANTED;
            }
            if (allGranted) {
                onPermissionGranted();
            }
        }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setTitle(getString(R.string.menu_new_memory_choose));

		setContentView(R.layout.activity_new_memory_options);

		ImageButton btCamera = (ImageButton) findViewById(R.id.btOpenCamera);
	    btCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                    boolean permissionGranted = AppHelper
                            .requestPermissions(NewMemoryOptionsActivity.this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA
                        },
                        getResources().getText(R.string.permissao_camera_titulo).toString()
                        , getResources().getText(R.string.permissao_camera_texto).toString()
                        , 3
                        , NewMemoryOptionsActivity.this
                    );



                // Finishes only when requestPermissions reports the permissions as already
                // granted; otherwise the grant arrives later through onRequestPermissionsResult.
                if (permissionGranted) {
                    setResult(1);
                    finish();
                }
            }
        });

        ImageButton btGaleria = (ImageButton) findViewById(R.id.btOpenGallery);
        btGaleria.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The gallery choice asks for no permission here and closes at once with result
                // code 2.
                setResult(2);
                finish();
            }
        });
	}
}
