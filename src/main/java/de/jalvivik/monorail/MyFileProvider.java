package de.jalvivik.monorail;

import androidx.core.content.FileProvider;

/**
 * A FileProvider configured with the app's file paths resource.
 */
public class MyFileProvider extends FileProvider
{
	public MyFileProvider() {
		super(R.xml.file_paths);
	}
}
