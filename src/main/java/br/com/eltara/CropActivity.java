/*
 * Lets the user adjust the crop rectangle and aspect mode of a stored project's image, then hands
 * the result back to the caller. The project is loaded from ProjectDatabase by an id, taken either
 * from the launching intent or from saved state, and its image, mode and rectangle are pushed into
 * CropImageView. The bottom navigation switches the view's mode through selectCropMode, which also
 * remembers the chosen menu item id. Confirming from the toolbar menu returns the view's current
 * rectangle and mode, while the cancel button closes without a result.
 */
package br.com.eltara;

import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import br.com.eltara.beans.Projeto;
import br.com.eltara.db.ProjectDatabase;
import br.com.eltara.prefs.AppHelper;
import br.com.eltara.views.CropImageView;

import com.eltara.uiw.R;

public class CropActivity extends AppCompatActivity {

    /**
     * Intent extra holding the project id as a long; a missing extra reads as -1 before the
     * database lookup.
     */
    public static String EXTRA_PROJETO_KEY = "PROJETO";
    /**
     * Result code sent on confirm; its value 1 equals Activity.RESULT_FIRST_USER, and closing
     * through the cancel button leaves the default RESULT_CANCELED instead.
     */
    public static int RESULT_CROP_OK = 1;
    public static String EXTRA_CROP_RESULT = "cropResult";
    public static String EXTRA_CROP_RESULT_TYPE = "cropResultType";

    private Button cancelButton;

    private BottomNavigationView navigationView;
    private CropImageView cropImageView;
    private Projeto projeto;
    /**
     * Obtained when the activity object is built, before onCreate runs; both load paths in
     * onCreate fetch the project through it.
     */
    private ProjectDatabase projetoRepository = ProjectDatabase.getInstance(this);

    /**
     * Holds a menu item id from tipo_crop_navigation, not the 0 to 4 mode number, and this id is
     * what gets saved and restored across recreation.
     */
    private int selectedCropType;

    // Crop modes: 0 = free, 1 = square, 2 = original, 3 = 16:9, 4 = 4:3
    private void selectCropMode(MenuItem item) {
        selectedCropType = item.getItemId();

        // Each of the five menu ids maps to one mode number; any other id leaves the view's mode
        // unchanged, though it is still stored above.
        switch (item.getItemId()) {

            case R.id.save_crop_opt_16_9:
                cropImageView.setModoAtual(3);
                break;

            case R.id.save_crop_opt_4_3:
                cropImageView.setModoAtual(4);
                break;

            case R.id.save_crop_opt_livre:
                cropImageView.setModoAtual(0);
                break;

            case R.id.save_crop_opt_quadrado:
                cropImageView.setModoAtual(1);
                break;

            case R.id.save_crop_opt_original:
                cropImageView.setModoAtual(2);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_crop);
        setTitle("");

        Toolbar myToolbar = (Toolbar) findViewById(R.id.menuBarCrop);
        myToolbar.setTitle("");
        setSupportActionBar(myToolbar);

        // Hides the status bar so the crop view gets the full screen height.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        cancelButton = (Button) findViewById(R.id.btCancelarCrop);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        navigationView = (BottomNavigationView) findViewById(R.id.tipo_crop_navigation);
        AppHelper.disableShiftMode(navigationView);

        navigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                selectCropMode(item);
                // Returning true lets the navigation view mark the tapped item as selected.
                return true;
            }
        });


        cropImageView = (CropImageView) findViewById(R.id.imageCropSave);
        RectF crop = null;


        // After recreation the keys written by onSaveInstanceState are read back, so the rectangle
        // the user was adjusting is restored rather than the project's stored crop; the project
        // itself is fetched again by id and its resources reloaded.
        if (savedInstanceState != null) {
            projeto = projetoRepository.getProject(savedInstanceState.getLong("PROJETO_CROP"));
            projeto.loadResources();
            selectedCropType = savedInstanceState.getInt("TIPO_CROP_SELECTED", 0);
            crop = new RectF();
            crop.left = savedInstanceState.getFloat("CROP_LEFT");
            crop.top = savedInstanceState.getFloat("CROP_TOP");
            crop.right = savedInstanceState.getFloat("CROP_RIGHT");
            crop.bottom = savedInstanceState.getFloat("CROP_BOTTOM");
        } else {
                long projId = getIntent().getLongExtra(EXTRA_PROJETO_KEY, -1);
                projeto = projetoRepository.getProject(projId);
                projeto.loadResources();

                // Translates the stored mode number into the matching menu id, the reverse of
                // selectCropMode; for example a stored 3 selects save_crop_opt_16_9, which
                // selectCropMode turns back into mode 3.
                switch (projeto.getCropType()) {
                    case 3:
                        selectedCropType = R.id.save_crop_opt_16_9;
                        break;
                    case 4:
                        selectedCropType = R.id.save_crop_opt_4_3;
                        break;
                    case 0:
                        selectedCropType = R.id.save_crop_opt_livre;
                        break;
                    case 1:
                        selectedCropType = R.id.save_crop_opt_quadrado;
                        break;
                    case 2:
                        selectedCropType = R.id.save_crop_opt_original;
                        break;
                }

                // The copy constructor gives the view its own RectF rather than the one returned
                // by projeto.getCrop().
                crop = new RectF(projeto.getCrop());
        }

        // The image is set first, then the mode, then the rectangle, and applyCrop runs last.
        MenuItem item = navigationView.getMenu().findItem(selectedCropType);
        // Checking the item keeps the navigation highlight in step with the restored mode, since
        // selectCropMode below changes only the view and the stored id.
        item.setChecked(true);

        cropImageView.setImageBitmap(projeto.getImage());
        selectCropMode(item);
        cropImageView.setCrop(crop);
        cropImageView.applyCrop();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_crop, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        switch (id) {
            case R.id.action_crop_confirm:


                // The result carries the rectangle as a Parcelable extra and the mode as its 0 to
                // 4 number from getModoAtual, not the menu id kept in selectedCropType.
                RectF crop = cropImageView.getCrop();
                Intent returnIntent = new Intent();
                returnIntent.putExtra(EXTRA_CROP_RESULT, crop);
                returnIntent.putExtra(EXTRA_CROP_RESULT_TYPE, cropImageView.getModoAtual());
                setResult(RESULT_CROP_OK, returnIntent);
                finish();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the project id is saved, and onCreate reloads the project from the database; the
        // four edges and the menu id are saved as plain values to rebuild the rectangle and the
        // mode.
        outState.putLong("PROJETO_CROP", projeto.getId());
        outState.putInt("TIPO_CROP_SELECTED", selectedCropType);
        outState.putFloat("CROP_LEFT", cropImageView.getCrop().left);
        outState.putFloat("CROP_TOP", cropImageView.getCrop().top);
        outState.putFloat("CROP_RIGHT", cropImageView.getCrop().right);
        outState.putFloat("CROP_BOTTOM", cropImageView.getCrop().bottom);
        super.onSaveInstanceState(outState);
    }
}
