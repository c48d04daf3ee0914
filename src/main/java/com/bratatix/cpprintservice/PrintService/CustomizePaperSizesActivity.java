/*
 * Lists the available paper sizes and lets the user add or remove custom sizes. loadPaperSizes
 * rebuilds the single-choice list from PaperSizes.getMediaSizes, first on creation and again after
 * each removal. Adding opens a dialog with width and height fields, and PaperSizeClickListener
 * handles its confirm button. Removing edits the custom size list in SettingsStore and then
 * reloads the list.
 */
package com.bratatix.cpprintservice.PrintService;

import android.app.AlertDialog;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.util.Size;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.bratatix.cpprintservice.R;

import app.printing.PaperSizeClickListener;
import printsetup.PaperSizes;
import printsetup.SettingsStore;

import java.util.List;

public class CustomizePaperSizesActivity extends AppCompatActivity implements View.OnClickListener
{
	public static final int NO_POSITION = 0;

	public ImageButton backButton;
	public Button addSizeButton;
	public Button removeSizeButton;
	public ListView sizeListView;

	/**
	 * Builds one label per media size, in the same order, using the package manager to resolve
	 * each display name. Any failure is printed and leaves the previous adapter in place.
	 */
	public final void loadPaperSizes()
	{
		try
		{
			List<PrintAttributes.MediaSize> mediaSizes = PaperSizes.getMediaSizes(this);
			String[] labels = new String[mediaSizes.size()];
			for (int i = 0; i < mediaSizes.size(); i++)
			{
				labels[i] = mediaSizes.get(i).getLabel(this.getPackageManager());
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, labels);
			sizeListView.setAdapter(adapter);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v == backButton)
		{
			finish();
		}
		else if (v == addSizeButton)
		{
			// The dialog view is inflated without a parent because the AlertDialog supplies its
			// own container.
			View view = View.inflate(this, R.layout.dialog_add_paper_size, null);
			EditText widthHMMEdit = (EditText) view.findViewById(R.id.widthHMMEdit);
			EditText heightHMMEdit = (EditText) view.findViewById(R.id.heightHMMEdit);

			// Cancel has no listener, so pressing it only dismisses the dialog.
			new AlertDialog.Builder(this)
					.setView(view)
					.setPositiveButton(R.string.action_add, new PaperSizeClickListener(this, widthHMMEdit, heightHMMEdit, this))
					.setNegativeButton(R.string.action_cancel, null)
					.show();
		}
		else if (v == removeSizeButton)
		{
			List<Size> sizes = SettingsStore.getCustomPaperSizes(this);
			int count = sizes.size();
			// With no custom sizes stored, the remove button does nothing.
			if (count > 0)
			{
				// Without a valid selection the last size is removed
				int position = sizeListView.getCheckedItemPosition();
				// For example, three sizes with no row checked give position -1, so index 2 is
				// removed; a checked row beyond the custom sizes is clamped the same way.
				if (position < 0 || position > count - 1)
				{
					position = count - 1;
				}

				sizes.remove(position);

				// The shortened list is saved before reloading, so the list view shows the stored
				// state.
				SettingsStore.setCustomPaperSizes(this, sizes);
				loadPaperSizes();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_customize_paper_sizes);

		backButton = (ImageButton) this.findViewById(R.id.backButton);
		addSizeButton = (Button) this.findViewById(R.id.addSizeButton);
		removeSizeButton = (Button) this.findViewById(R.id.removeSizeButton);
		sizeListView = (ListView) this.findViewById(R.id.sizeListView);

		backButton.setOnClickListener(this);
		addSizeButton.setOnClickListener(this);
		removeSizeButton.setOnClickListener(this);

		loadPaperSizes();
	}
}
