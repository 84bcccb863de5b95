package com.android.calendar;

import java.io.File;

/**
 * Holds a file together with an optional display name used in place of the file's own name
 */

public class MyFile
{

	/**
	 * Display name is rename when set, otherwise the file's own name.
	 */
	File file;
	String rename;
	
	public MyFile(File file)
	{
		this.file = file;
		this.rename = null;
	}
	
	public MyFile(File file, String rename)
	{
		this.file = file;
		this.rename = rename;
	}
	
	public String getName()
	{
		return rename == null ? file.getName() : rename;
	}
	
	public File getFile()
	{
		return file;
	}
	
	public boolean isDirectory()
	{
		return file.isDirectory();
	}
	
}
