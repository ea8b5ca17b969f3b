/*
 * Shows the activity_configuracao layout in a window that does not close when the user touches
 * outside it.
 */
package br.com.eltara;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.eltara.uiw.R;

public class ConfiguracaoActivity extends AppCompatActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_configuracao);
		
		getResources().getDisplayMetrics();
		
		this.setFinishOnTouchOutside(false);
	}
}
