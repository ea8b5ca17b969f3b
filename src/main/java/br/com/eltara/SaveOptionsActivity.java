/*
 * Shows the format picker that SaveActivity starts for a result. The MP4 button returns result 1
 * at once. The GIF button returns result 2 only on a supported device and after the user confirms
 * a warning dialog. On an unsupported device it only shows a message, and the picker stays open.
 */
package br.com.eltara;

import device.capability.check.DeviceCapabilities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;

import br.com.eltara.prefs.AppHelper;

import com.eltara.uiw.R;

public class SaveOptionsActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.salvar_escolher_tipo));

        setContentView(R.layout.activity_save_options);

        ((ImageButton)findViewById(R.id.btSaveMP4)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SaveActivity reads result 1 as an MP4 export.
                SaveOptionsActivity.this.setResult(1);
                SaveOptionsActivity.this.finish();
            }
        });

        ((ImageButton)findViewById(R.id.btSaveGIF)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceCapabilities devCap = DeviceCapabilities.getInstance(SaveOptionsActivity.this);

                // Uses the same capability check that disables the loop slider in SaveActivity; no
                // result is set here.
                if(!devCap.isSupported() ){
                    String sMessage = getString(R.string.save_msg_opcao_nao_suporta);
                    String sTitulo = getString(R.string.save_msg_titulo_nao_suporta_gif);
                    AppHelper.showMessageDialog(SaveOptionsActivity.this,sTitulo,sMessage);
                }else {

                    new AlertDialog.Builder(SaveOptionsActivity.this, R.style.StackedAlertDialogStyle)
                            .setTitle(getString(R.string.save_botao_opt_gif))
                            .setMessage(getString(R.string.save_alerta_gif))
                            .setNeutralButton(getString(R.string.botao_cancelar), new DialogInterface.OnClickListener() {
                            // Cancel only closes the dialog, leaving the picker open for another
                            // choice.
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setPositiveButton(getString(R.string.botao_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // SaveActivity reads result 2 as a GIF export.
                            SaveOptionsActivity.this.setResult(2);
                            SaveOptionsActivity.this.finish();

                        }
                       })
                       .show();


                }
            }
        });
    }

}
