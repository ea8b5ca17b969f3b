/*
 * Lets the user choose a project's clip duration, loop count and output resolution, then export it
 * as MP4 or GIF and share the result. onCreate loads the project by the id in the intent and wires
 * three seek bars. Their listeners write duration and resolution back into the project, save it
 * when a drag ends, and keep outputWidth and outputHeight current. The visible save button asks
 * for storage permissions, then opens SaveOptionsActivity, whose result code picks the format in
 * onActivityResult before startExport runs a VideoExportTask. A running task is handed across
 * configuration changes by onRetainCustomNonConfigurationInstance and picked up again at the end
 * of onCreate.
 */
package br.com.eltara;

import device.capability.check.DeviceCapabilities;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.eltara.beans.Projeto;
import br.com.eltara.db.ProjectDatabase;
import br.com.eltara.prefs.AppHelper;
import br.com.eltara.tools.FrameEncoder;
import br.com.eltara.tools.VideoExportTask;
import br.com.eltara.views.PromptHelper;

import com.eltara.uiw.R;

import java.io.File;
import java.text.NumberFormat;

public class SaveActivity extends AppCompatActivity{
    /**
     * Obtained in the constructor, before onCreate, so getProject and every later project.save use
     * this same store.
     */
    private ProjectDatabase projectStore;

    /**
     * Formats the seconds shown in the labels with at most one decimal. It is created only after
     * the loop and tempo listeners are attached but before any setProgress call, so neither
     * listener may fire earlier than that point.
     */
    private NumberFormat numberFormat;

    //Sliders
    private SeekBar loopSeekBar;
    private TextView loopText;
    private SeekBar tempoSeekBar;
    private TextView tempoText;
    private SeekBar resolutionSeekBar;
    private TextView resolutionText;

    /**
     * Index 0 is a width and index 1 a height. It first holds FrameEncoder.getIdealSize for the
     * crop, then is replaced by the adjusted start size, which the colour check and the ideal-size
     * tap compare against.
     */
    private int[] resolutionBounds;


    //Buttons
    private Button saveButton;
    private Button saveWithoutLogoButton;

    //projeto
    public static String projetoExtra = "PROJETO";
    public static String bundleKey = "BUNDLE_PROJETO";
    /**
     * Loaded in onCreate and changed in place by the tempo and resolution listeners; onDestroy
     * releases its resources.
     */
    private Projeto project;

    private boolean exporting = false;

    /**
     * Current export size, written by onCreate and then by every resolution slider change, and
     * passed to the task in startExport.
     */
    private int outputWidth;
    private int outputHeight;

    //Bitmap logo
    private Bitmap logoBitmap;

    //Tamanho mínimo de uma das bordas do video
    public static int minResolution = 480;

    /**
     * Null when no export exists, cleared again in onFinished, and returned from
     * onRetainCustomNonConfigurationInstance so a recreated activity can reattach to it.
     */
    private VideoExportTask exportTask;

    private TextView propagandaStatusText;

    public SaveActivity(){
        projectStore = ProjectDatabase.getInstance(this);
    }

    /**
     * Request code 1 is the only one onActivityResult acts on.
     */
    private void openSaveOptions(){
        final Intent i = new Intent(this, SaveOptionsActivity.class);
        startActivityForResult(i,1);
    }

    /**
     * An invalid size turns the ideal-size text red and shows the resolution alert. A valid size
     * hides the alert and turns the text blue only when idealSize equals the bound for the
     * dominant side; otherwise the text is grey. For example, in landscape with
     * resolutionBounds[0] = 1280, an idealSize of 1280 gives blue and 1000 gives grey.
     */
    private void updateIdealSizeColor(int idealSize, boolean ok){
        TextView txTamanhoIdeal = ((TextView)findViewById(R.id.txTamanhoIdeal));
        ViewGroup layoutAlerta = (ViewGroup) findViewById(R.id.layoutAlertaResolucao);
        if(!ok){
            txTamanhoIdeal.setTextColor(AppHelper.getCompatColor(this,R.color.colorRedAlert));
            layoutAlerta.setVisibility(View.VISIBLE);
        }else {
            layoutAlerta.setVisibility(View.INVISIBLE);
            if( (idealSize == resolutionBounds[0] && outputWidth >= outputHeight) || (idealSize == resolutionBounds[1] && outputHeight > outputWidth) ) {
                txTamanhoIdeal.setTextColor(AppHelper.getCompatColor(this,R.color.colorAzulPadrao));
            }else{
                txTamanhoIdeal.setTextColor(AppHelper.getCompatColor(this,R.color.corTextoCinzaDesativado));
            }
        }
    }

    /**
     * Builds a new task from the current project, duration, output size and loop slider, attaches
     * a listener, and runs it with the decoded logo bitmap. The gif flag picks both the export
     * format and the MIME type of the share intent.
     */
    private void startExport(final boolean watermark, final boolean gif){

        // Blocks closing by an outside tap while the export runs; onFinished and onError turn it back
        // on.
        this.setFinishOnTouchOutside(false);

        exportTask = new VideoExportTask(this, project, project.getTitle(), gif);
        exportTask.setDuration(project.getDuration());
        exportTask.setSize(outputWidth,outputHeight);
        exportTask.setWatermark(watermark);

        // Progress 0 means a single play, so a progress of 2 exports three loops.
        exportTask.setLoopCount(loopSeekBar.getProgress()+1);

        exportTask.setListener(new VideoExportTask.ExportListener(){

            @Override
            public void onFrameCount(int scheduledFrames) {
                if(watermark){

                }
                Log.i("PROGRESSO","INICIOU");
            }

            @Override
            public void onProgress(int frame) {
            }

            @Override
            public void onFinished(File f) {
                // Clearing the field first means a later rotation retains nothing and onDestroy
                // skips collectGarbage for a finished task.
                exportTask = null;
                Log.i("PROGRESSO","SALVOU");

                Toast.makeText(SaveActivity.this, SaveActivity.this.getResources().getString(R.string.save_msg_salvo), Toast.LENGTH_LONG).show();

                final Intent sendIntent = new Intent(Intent.ACTION_SEND);

                if(gif)
                    sendIntent.setType("image/gif");
                else
                    sendIntent.setType("video/mp4");

                // The file is shared through a Uri built by AppHelper rather than a raw path, and
                // it is then passed to the media scanner.
                final Uri uri = AppHelper.getFileUri(SaveActivity.this,f);

                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.save_msg_compartilhando));
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                SaveActivity.this.startActivity(Intent.createChooser(sendIntent, SaveActivity.this.getResources().getString(R.string.save_msg_compartilhar)));
                SaveActivity.this.setFinishOnTouchOutside(true);

                AppHelper.scanMediaFile(SaveActivity.this,f);

                PromptHelper.show(SaveActivity.this);
            }

            @Override
            public void onError(final String erro) {
                // The toast is posted through runOnUiThread so it is shown on the main thread
                // whichever thread reports the error.
                SaveActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(SaveActivity.this, erro, Toast.LENGTH_LONG).show();
                    }
                });
                SaveActivity.this.setFinishOnTouchOutside(true);
            }
        });

        exportTask.execute(logoBitmap);



    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 2 starts a GIF export and result 1 an MP4 export; any other code, such as backing
        // out of the picker, starts nothing. Both calls pass false for watermark.
        if(requestCode == 1){
            if(resultCode == 2){
                startExport(false, true);
            }else if(resultCode == 1){
                startExport(false, false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setTitle(getResources().getString(R.string.salvar_video_titulo));

        AppHelper.setScreenOrientation(this,true);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_save);

        int logoId = R.drawable.nome_logo;

        // The logo is decoded once here and handed to every export started from this instance.
        logoBitmap = BitmapFactory.decodeResource(getResources(), logoId,null);

        //Alerta propaganda carregando
        propagandaStatusText = ((TextView)findViewById(R.id.txStatusPropaganda));
        propagandaStatusText.setVisibility(View.INVISIBLE);

        this.getResources().getDisplayMetrics();

        //Recebe projeto
        long projectId = getIntent().getLongExtra(projetoExtra, -1);

        // The id falls back to -1 when the intent has no extra. Resources are loaded before any
        // slider listener reads the project.
        project = projectStore.getProject(projectId);
        project.loadResources();

        //----Seekbar Loop
        loopSeekBar = ((SeekBar) findViewById(R.id.seekLoop));
        loopText = ((TextView)findViewById(R.id.txLoopSave));

        DeviceCapabilities devCap = DeviceCapabilities.getInstance(this);

        // On unsupported devices the loop slider, its value and its min and max labels are
        // disabled and greyed, and the label gets a lowercase suffix. The slider keeps its
        // progress, so exports still read a loop count from it.
        if(!devCap.isSupported()){
            loopSeekBar.setEnabled(false);
            loopText.setEnabled(false);
            loopText.setTextColor(AppHelper.getCompatColor(this,R.color.corTextoCinzaDesativado));
            TextView loopLabel = (TextView)findViewById(R.id.txLoop);
            String texto = getString(R.string.salvar_loop);
            texto += " ("+getString(R.string.save_opcao_nao_suportada).toLowerCase() +")";

            loopLabel.setText(texto);
            loopLabel.setEnabled(false);
            loopLabel.setTextColor(AppHelper.getCompatColor(this,R.color.corTextoCinzaDesativado));
            TextView loopTextMin = (TextView)findViewById(R.id.txLoopMin);
            loopTextMin.setEnabled(false);
            loopTextMin.setTextColor(AppHelper.getCompatColor(this,R.color.corTextoCinzaDesativado));
            TextView loopTextMax = (TextView)findViewById(R.id.txLoopMax);
            loopTextMax.setEnabled(false);
            loopTextMax.setTextColor(AppHelper.getCompatColor(this,R.color.corTextoCinzaDesativado));
        }


        loopSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Shows the loop count and the total length, for example progress 2 with a 4000 ms
                // duration gives "3X (12 …)".
                loopText.setText((i + 1)+"X ("+ numberFormat.format((i + 1)* project.getDuration()/1000f)+" "+getResources().getString(R.string.salvar_tempo_segundos)+")");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });



        //--Seekbar tempo
        tempoSeekBar = ((SeekBar) findViewById(R.id.seekTempoSave));
        // A range of 8000 steps maps progress 0 to 10000 ms and progress 8000 to 2000 ms, so the
        // slider runs from longest to shortest.
        tempoSeekBar.setMax(10000 - 2000);
        tempoText = (TextView)findViewById(R.id.txTempoSave);
        tempoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                float percProgresso =  i/(float)seekBar.getMax();
                // Because the maximum is 8000, the percentage times 8000 is the progress itself.
                // For example, i = 3000 gives 0.375, then 10000 − 3000 = 7000 ms, shown as "7".
                int projectVal = 10000 - Math.round(percProgresso*(10000 - 2000));
                project.setDuration(projectVal);

                float texto = project.getDuration()/1000f;

                tempoText.setText(numberFormat.format(texto)+" "+getResources().getString(R.string.salvar_tempo_segundos));


                // The loop label is rebuilt here as well, because the total length depends on the
                // new duration.
                float textoLoops = texto*(loopSeekBar.getProgress()+1);

                loopText.setText((loopSeekBar.getProgress() + 1) + "X (" + numberFormat.format(textoLoops) + " " + getResources().getString(R.string.salvar_tempo_segundos) + ")");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The project is stored only when a drag ends, so the setProgress calls in
                // onCreate change it in memory without saving.
                project.save(projectStore);
            }
        });
        numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(1);

        int projectMs = project.getDuration();

        // Garante que o listener seja chamado mesmo que o valor final não mude
        tempoSeekBar.setProgress(1);
        tempoSeekBar.setProgress(2);
        // This inverts the mapping in the listener: a stored duration of 6000 ms gives progress
        // 4000, which the listener maps back to 6000. A duration outside 2000–10000 ms gives a
        // progress the SeekBar clamps to its range, and the listener then writes the clamped value
        // into the project.
        tempoSeekBar.setProgress(10000 - projectMs);

        //------seekbar resolucao

        resolutionSeekBar = ((SeekBar) findViewById(R.id.seekResolucaoSave));
        // The progress is the long side minus minResolution, so the slider covers long sides from
        // minResolution to FrameEncoder.maxResolution.
        resolutionSeekBar.setMax(FrameEncoder.maxResolution - minResolution);
        resolutionText = (TextView)findViewById(R.id.txResolucaoSave);
        resolutionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                float percProgresso =  i/(float)seekBar.getMax();

                // The long side in pixels, minResolution plus the progress.
                int selectedValue = (int)Math.floor(percProgresso*(FrameEncoder.maxResolution -minResolution)) + minResolution;

                int idealSize = 0;
                int numW;
                int numH;

                // The crop's larger dimension receives selectedValue, and the other side is scaled
                // by the aspect ratio and rounded down before FrameEncoder.adjustSize corrects
                // both. For example, a 1920x1080 crop at 720 gives h = floor(0.5625 × 720) = 405
                // before adjustment. idealSize keeps the adjusted long side.
                if (project.getCrop().width() >= project.getCrop().height()){
                    int h = (int)Math.floor((project.getCrop().height()/(float)project.getCrop().width())*selectedValue);

                    int size[] = FrameEncoder.adjustSize(selectedValue,h);
                    numW = size[0];
                    numH = size[1];
                    idealSize=numW;
                }else {
                    // Largura
                    float quociente = (project.getCrop().width()/(float)project.getCrop().height());
                    int w = (int)Math.floor(quociente*selectedValue);
                    int size[] = FrameEncoder.adjustSize(w,selectedValue);
                    numW = size[0];
                    numH = size[1];
                    idealSize = numH;
                }

                outputWidth = numW;
                outputHeight = numH;

                String text = outputWidth +"x"+outputHeight;

                // Only FrameEncoder.isValidSize decides whether the alert is shown; the size is
                // applied to outputWidth and outputHeight either way.
                boolean resValia = FrameEncoder.isValidSize(numW,numH);
                resolutionText.setText(text);

                updateIdealSizeColor(idealSize, resValia);

                // The adjusted long side is what onCreate reads back through getResolution to
                // restore the slider.
                project.setResolution(idealSize);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                project.save(projectStore);
            }
        });

        resolutionBounds = FrameEncoder.getIdealSize(project.getCrop().width(),project.getCrop().height());

        // The start size takes the crop's long side, raises it to at least minResolution, caps it
        // at the ideal bound and scales the short side. For example, a 400x300 crop gives a width
        // of max(400, 480) = 480 and a height of floor(0.75 × 480) = 360, provided the bound is at
        // least 480.
        if(project.getCrop().height() > project.getCrop().width()){
            outputHeight = Math.max(project.getCrop().height(),minResolution);
            outputHeight = Math.min(outputHeight,resolutionBounds[1]);
            outputWidth = (int)Math.floor((project.getCrop().width()/(float)project.getCrop().height())*outputHeight);
        }else{
            outputWidth = Math.max(project.getCrop().width(),minResolution);
            outputWidth = Math.min(outputWidth,resolutionBounds[0]);
            outputHeight = (int)Math.floor((project.getCrop().height()/(float)project.getCrop().width())*outputWidth);
        }

        // The bounds become the adjusted start size, so the blue highlight and the ideal-size tap
        // target this size rather than the raw getIdealSize result.
        resolutionBounds =  FrameEncoder.adjustSize(outputWidth,outputHeight);

        int tamanhoProjeto = project.getResolution();

        // Garante que o listener seja chamado mesmo que o valor final não mude
        resolutionSeekBar.setProgress(1);
        resolutionSeekBar.setProgress(2);
        // Restores the saved long side. The listener then overwrites the outputWidth and
        // outputHeight computed just above.
        resolutionSeekBar.setProgress(tamanhoProjeto - minResolution);

        ( (TextView)findViewById(R.id.txTamanhoIdeal)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the ideal-size text moves the slider to the bound of the
                        // dominant side, which runs the resolution listener with that size.
                        if (outputWidth >= outputHeight) {
                            resolutionSeekBar.setProgress(resolutionBounds[0] - minResolution);
                        } else {
                            resolutionSeekBar.setProgress(resolutionBounds[1] - minResolution);
                        }
                    }
                }
        );



        //--- Button salvar sem logo
        saveWithoutLogoButton = (Button)findViewById(R.id.btSalvarSemLogo);
        saveWithoutLogoButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // openSaveOptions runs only when AppHelper.requestPermissions returns true for
                    // both storage permissions.
                    if(AppHelper.requestPermissions(SaveActivity.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},getResources().getText(R.string.permissao_titulo).toString(),getResources().getText(R.string.permissao_texto).toString(), 0, null)) {
                        openSaveOptions();
                    }
                }
            }
        );

        //--- Button salvar

        saveButton = (Button)findViewById(R.id.btSalvar);
        saveButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(AppHelper.requestPermissions(SaveActivity.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},getResources().getText(R.string.permissao_titulo).toString(),getResources().getText(R.string.permissao_texto).toString(), 0, null)) {
                        openSaveOptions();
                    }
                }
            }
        );

        // Removes the plain save button and the status text from the layout, so the no-logo button
        // is the one left to start an export.
        RelativeLayout parentRL = (RelativeLayout)saveButton.getParent();
        parentRL.removeView(saveButton);
        parentRL.removeView(propagandaStatusText);
        this.setFinishOnTouchOutside(true);

        // A task retained from the previous instance is pointed at this activity. If it is still
        // running, outside taps are blocked again and its progress dialog is shown again.
        VideoExportTask retainedExportTask = (VideoExportTask) getLastCustomNonConfigurationInstance();
        if(retainedExportTask != null){
            exportTask = retainedExportTask;
            exportTask.setActivity(this);

            if(exportTask.isRunning()){
                SaveActivity.this.setFinishOnTouchOutside(false);
                exportTask.showDialog();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases what loadResources acquired in onCreate, lets any remaining task free its data,
        // and unlocks the orientation that onCreate locked.
        project.releaseResources();
        if(exportTask!= null) {
            exportTask.collectGarbage();
        }
        AppHelper.setScreenOrientation(this,false);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        if(exportTask != null){
            // The dialog is dismissed before this instance goes away; the new instance shows it
            // again in onCreate when the task is still running.
            exportTask.dismissDialog();
        }
        return exportTask;
    }
}
