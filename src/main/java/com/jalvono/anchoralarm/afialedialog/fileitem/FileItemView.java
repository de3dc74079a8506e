/*
 * A list row that inflates an icon-and-label layout, shows a File by its name and passes clicks on
 * to registered listeners, but only while the row is selectable. Both setFile and setSelectable
 * end in updateAppearance, which picks the icon and the matching text colour. The constructors
 * chain so the layout and its views exist before setFile or setLabel touch them. A label given to
 * the three-argument constructor replaces the file name.
 */
package com.jalvono.anchoralarm.afialedialog.fileitem;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvono.anchoralarm.R;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

// Displays a file and allows click events handling
// File is represented by an icon and a description.
public class FileItemView extends LinearLayout {
    
    // Variables
    private File file;
    private ImageView iconView;
    private TextView labelView;
    
    private boolean selectable;
    
    private List<FileItemClickListener> listeners;
    
    // Interfaces
    public interface FileItemClickListener {
        public void onFileItemSelected(FileItemView fileItem);
    }
    
    // Event Handlers
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks on a non-selectable row are dropped; otherwise each listener is called in the
            // order it was added.
            if (selectable) {
                for (int i = 0; i < listeners.size(); i++)
                    listeners.get(i).onFileItemSelected(FileItemView.this);
            }
        }
    };
    
    // Constructors
    public FileItemView(Context context) {
        super(context);
        
        LayoutInflater inflater =
            (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view puts the inflated icon and label under it, so the findViewById
        // calls below can find them.
        inflater.inflate(R.layout.daidalos_file_item, this, true);
        
        file = null;
        selectable = true;
                
        iconView = (ImageView)findViewById(R.id.imageViewIcon);
        labelView = (TextView)findViewById(R.id.textViewLabel);
        listeners = new LinkedList<FileItemClickListener>();
    
        setOnClickListener(clickListener);
    }
    
    public FileItemView(Context context, File file) {
        this(context);
        setFile(file);
    }
    
    public FileItemView(Context context, File file, String label) {
        this(context, file);
        // Runs after setFile so the given label overrides the file name that setFile wrote.
        setLabel(label);
    }
    
    // Methods
    private void updateAppearance() {
        
        // Appearance based on file isDirectory
        int id = R.drawable.document;
        // A non-selectable row is always gray whatever the file is. A selectable directory gets
        // the folder icon, and any other file, including a null one, gets the document icon.
        if (selectable) {
            if (file != null && file.isDirectory())
                id = R.drawable.folder;
        } else
            id = R.drawable.document_gray;
        
        iconView.setImageDrawable(getResources().getDrawable(id));
        // Text colour follows the icon: only the gray icon gets the inactive colour.
        if (id != R.drawable.document_gray)
            labelView.setTextColor(getResources().getColor(R.color.daidalos_active_file));
        else 
            labelView.setTextColor(getResources().getColor(R.color.daidalos_inactive_file));
    }
    
    public void addListener(FileItemClickListener listener) {
        listeners.add(listener);
    }
    
    public File getFile() {
        return file;
    }
    
    public void setFile(File file) {
        // A null file is ignored, so the previous file, label and icon stay as they were.
        if (file != null) {
            this.file = file;
            setLabel(file.getName());
            updateAppearance();
        }
    }
    
    public void setLabel(String label) {
        // A null label is shown as empty text.
        if (label == null)
            label = "";
        labelView.setText(label);
    }
    
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        updateAppearance();
    }
    
}
