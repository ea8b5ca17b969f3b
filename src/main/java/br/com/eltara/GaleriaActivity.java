/*
 * Shows the projects supplied by GalleryAdapter in a full-screen grid and returns the tapped one
 * to the caller. A tap finishes with result code 1 and the item id under the extra idProjeto,
 * while the toolbar's back action finishes without a result, leaving RESULT_CANCELED.
 */
package br.com.eltara;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import br.com.eltara.gallery.GalleryAdapter;

import com.eltara.uiw.R;

public class GaleriaActivity extends AppCompatActivity {

    public static int RESULT_PROJETO_SELECTED = 1;
    private GalleryAdapter galleryAdapter;
    private GridView galleryView;

	private Menu menu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setTitle("");
		setContentView(R.layout.activity_galeria);

		Toolbar myToolbar = (Toolbar) findViewById(R.id.menuBarGaleria);
		setSupportActionBar(myToolbar);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        galleryView = (GridView) findViewById(R.id.galeria);
        galleryAdapter = new GalleryAdapter(this);
        galleryView.setAdapter(galleryAdapter);

        galleryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent returnIntent = new Intent();
                // The id passed to onItemClick is the adapter's getItemId for that position, so
                // GalleryAdapter decides which project id is sent back.
                returnIntent.putExtra("idProjeto", id);
                setResult(RESULT_PROJETO_SELECTED, returnIntent);
                finish();
            }
        });

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		this.menu = menu;
		getMenuInflater().inflate(R.menu.menu_galeria, menu);
		return true;
	}

	@Override
	public void onLowMemory() {
		// Requests a garbage collection before letting the superclass handle the low-memory
		// signal.
		Runtime.getRuntime().gc();
		super.onLowMemory();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		case R.id.action_galeria_voltar:
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}

	}

}
