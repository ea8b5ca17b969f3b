/*
 * Feeds saved projects, read from the project database, into an adapter view whose rows show a
 * screen-wide thumbnail, the title and a remove button. Tapping the title opens a rename dialog,
 * which updates the row and saves the new title through the stored project. The remove button asks
 * for confirmation, deletes the project, reloads the whole list and refreshes the views. The list
 * is fetched at construction and otherwise only after a deletion.
 */
package br.com.eltara.gallery;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import br.com.eltara.beans.Projeto;
import br.com.eltara.db.ProjectDatabase;
import br.com.eltara.prefs.AppHelper;

import com.eltara.uiw.R;

import java.util.List;

// this class serves as the model for our view
public class GalleryAdapter extends BaseAdapter {
    private Context context;
    private List<Projeto> projects;
    private ProjectDatabase projectStore;
    private static Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    static {
        overlayPaint.setStyle(Paint.Style.FILL);
        overlayPaint.setColor(0xFFFFFFFF);
        overlayPaint.setAlpha(180);
    }

    public GalleryAdapter(Context context) {
        this.context = context;
        projectStore = ProjectDatabase.getInstance(context);
        projects = projectStore.getAllProjects();
    }

    /**
     * On confirm, the list is reloaded from the store rather than edited in place, so the count
     * and positions match what is stored. notifyDataSetChanged then rebinds the rows.
     */
    private void confirmDelete(final Projeto project) {
        AlertDialog.Builder ad = new AlertDialog.Builder(context, R.style.MyDialog);
        ad.setMessage(context.getString(R.string.msg_remover_projeto));
        ad.setPositiveButton(
                context.getString(R.string.botao_remover),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        project.delete(projectStore);
                        projects = projectStore.getAllProjects();
                        notifyDataSetChanged();
                    }
                });
        ad.setNegativeButton(
                context.getString(R.string.botao_cancelar),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        ad.show();
    }

    /**
     * titleView is the row's title view, updated in place so the list need not be reloaded.
     */
    private void showRenameDialog(final Projeto project, final TextView titleView) {
        AlertDialog.Builder ad = new AlertDialog.Builder(context, R.style.MyDialog);
        ad.setMessage(context.getString(R.string.campo_alterar_titulo));
        final EditText editText = new EditText(context);
        editText.setText(project.getTitle());
        editText.setTextColor(AppHelper.getCompatColor(context, R.color.corTextoCinza));
        editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        ad.setView(editText);
        
        ad.setPositiveButton(
                context.getString(R.string.botao_salvar),
                new DialogInterface.OnClickListener() {
                    // AlertDialog buttons dismiss the dialog after their click handler runs. So
                    // with an empty or invalid title the toast shows, the dialog closes and the
                    // title stays unchanged.
                    public void onClick(DialogInterface dialog, int id) {
                        String newTitle = editText.getText().toString();
                        // if string is not empty and its allowed characters are valid
                        if (!newTitle.isEmpty() && AppHelper.isValidFileName(newTitle)) {
                            project.setTitle(newTitle);
                            titleView.setText(newTitle);
                            // A list row holds no mask and no points, so the full stored project
                            // takes the new title.
                            Projeto stored = projectStore.getProject(project.getId());
                            stored.setTitle(newTitle);
                            stored.save(projectStore);
                            dialog.cancel();
                        } else {
                            Toast.makeText(
                                    context,
                                    context.getString(R.string.titulo_invalido),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
        ad.setNegativeButton(
                context.getString(R.string.botao_cancelar),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        ad.show();
    }

    private void setThumbnail(ViewHolder holder, Bitmap image, int position) {
            holder.imageView.setImageBitmap(image);
    }

    @Override
    public int getCount() {
        // Counts the list as last loaded from the store.
        return projects.size();
    }

    @Override
    public Object getItem(int position) {
        return projects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are project ids, so they follow the project rather than its position.
        return projects.get(position).getId();
    }

    /**
     * Inflates a row only when no recycled view is given and stores its child views in a
     * ViewHolder tag; recycled rows reuse that holder.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.galeria_item, parent, false);

            // cache view fields into holder to avoid findById at every call
            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.galeriaItemText);
            holder.imageView = (ImageView) convertView.findViewById(R.id.galeriaItemView);
            holder.videoView = (VideoView) convertView.findViewById(R.id.galeriaItemVideoView);

            // Sets a fully transparent background colour (alpha 0).
            holder.videoView.setBackgroundColor(0x00000000);
            holder.removeButton = (ImageButton) convertView.findViewById(R.id.galeriaItemRemoveButton);
            convertView.setTag(holder);
        } else {
            // view already defined; retrieve view holder
            holder = (ViewHolder) convertView.getTag();
        }
        // object item based on the position
        final Projeto project = projects.get(position);
        project.getVideoUrl();
        Bitmap bitmap = project.getThumbnail();

        // The image is replaced whenever the project gives a thumbnail. Each bind clears it, and
        // the next bind decodes it again.
        if (bitmap != null) {
            // Scales the thumbnail to the screen width at its own aspect ratio. For example, a 400
            // by 300 thumbnail on a 1080-pixel-wide screen gets a height of 0.75 × 1080 = 810.
            int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
            float thumbnailRatio = (float) bitmap.getHeight() / bitmap.getWidth();
            // A thumbnail hides the video view, leaving the image visible.
            holder.videoView.setVisibility(View.INVISIBLE);

            context.getResources().getString(R.string.videos_folder);
            int height = Math.round(thumbnailRatio * screenWidth);
            Bitmap bitmapTmp = Bitmap.createScaledBitmap(bitmap, screenWidth, height, true);
            // The row shows a mutable ARGB_8888 copy, separate from the project's bitmap.
            bitmapTmp = bitmapTmp.copy(Bitmap.Config.ARGB_8888, true);
            // The minimum height matches the scaled image, so the row reserves its full height.
            holder.imageView.setMinimumHeight(height);
            setThumbnail(holder, bitmapTmp, position);

            // the project's thumbnail is no longer needed once copied into the view
            project.setThumbnail(null);
        }
        holder.titleView.setText(project.getTitle());
        // Listeners are set again on every bind, so a recycled row acts on the project at its
        // current position, not the one it showed before.
        holder.titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRenameDialog(project, holder.titleView);
            }
        });
        
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete(project);
            }
        });

        return convertView;
    }

    // this class holds the views in memory to avoid reconstruction on each class
    static class ViewHolder {
        /**
         * These are the child views of one row, found once at inflation and kept as the row's tag.
         */
        ImageView imageView;
        VideoView videoView;
        TextView titleView;
        ImageButton removeButton;
    }
}
