/*
 * Static helpers for folders and files on local storage, built on java.io.File. Most methods first
 * reject empty strings through AlgoString.isEmpty, and some also reject paths that AlgoPath
 * refuses. The recursive folder operations (copy, move, remove, clear) call themselves for each
 * subfolder and use copyFile, renameTo or delete for each plain file. Missing paths are reported
 * through a boolean result, or -1 from getChildCount, rather than an exception.
 */
package cn.pridalor.app.smartdevice.anr.core.utils;

import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoPath;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoString;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class FileUtils
{
	/**
	 * Counts direct entries, files and folders alike. Returns -1 when the path is empty, invalid,
	 * missing or cannot be listed, as with a plain file whose listFiles is null; an empty folder
	 * gives 0.
	 */
	public static int getChildCount(String strPath)
	{
		int nRet = -1;
		
		if (existPath(strPath))
		{
			File path = new File(strPath);
			if (null != path)
			{
				File[] pathFiles = path.listFiles();
				if (null != pathFiles)
				{
					nRet = pathFiles.length;
				}
			}
		}
		
		return nRet;
	}
	
	public static boolean existPath(String strPath)
	{
		boolean bRet = false;
		
		if (!AlgoString.isEmpty(strPath))
		{
			if (AlgoPath.isValidPath(strPath))
			{
				File path = new File(strPath);
				if (null != path)
				{
					bRet = path.exists();
				}
			}
		}
		
		return bRet;
	}
	
	/**
	 * Creates the folder and any missing parents. Returns false when the path already exists, so
	 * false alone does not mean the folder is absent.
	 */
	public static boolean createPath(String strPath)
	{
		boolean bRet = false;
		if (!AlgoString.isEmpty(strPath))
		{
			if (AlgoPath.isValidPath(strPath))
			{
				File path = new File(strPath);
				if (null != path)
				{
					if (!path.exists())
					{
						bRet = path.mkdirs();
					}
				}
			}
		}
		
		return bRet;
	}
	
	/**
	 * Copies the folder's contents recursively after creating the destination. Each child's target
	 * is found by replacing the source prefix in its absolute path: with src /a/src and dst /b,
	 * /a/src/x.txt becomes /b/x.txt. Returns true once the top folder could be listed; per-file
	 * results are not included.
	 */
	public static boolean copyPath(String strSrcPath, String strDstPath)
	{
		boolean bRet = false;
	
		if (!AlgoString.isEmpty(strSrcPath) && !AlgoString.isEmpty(strDstPath))
		{
			File srcPath = new File(strSrcPath);
			File dstPath = new File(strDstPath);
			if (null != srcPath)
			{
				if (srcPath.exists())
				{
					if (null != dstPath)
					{
						if (!dstPath.exists())
						{
							dstPath.mkdirs();
						}
					}
					
					File[] pathFiles = srcPath.listFiles();
					if (null != pathFiles)
					{
						String strSrcFile;
						String strDstFile;
						
						for (File pathFile : pathFiles)
						{
							strSrcFile = pathFile.getAbsolutePath();
							strDstFile = strSrcFile.replace(strSrcPath, strDstPath);
							if (pathFile.isDirectory())
							{
								copyPath(strSrcFile, strDstFile);
							}
							else
							{
								copyFile(strSrcFile, strDstFile);
							}
						}
						bRet = true;
					}
				}
			}
		}
		
		return bRet;
	}
	
	/**
	 * Acts only when the destination does not exist yet; otherwise nothing moves and false is
	 * returned. Files are moved with renameTo and subfolders recursively, and the source folders
	 * themselves are not deleted.
	 */
	public static boolean movePath(String strSrcPath, String strDstPath)
	{
		boolean bRet = false;
		
		if (!AlgoString.isEmpty(strSrcPath) && !AlgoString.isEmpty(strDstPath))
		{
			File srcPath = new File(strSrcPath);
			File dstPath = new File(strDstPath);
			if (null != srcPath)
			{
				if (srcPath.exists())
				{
					if (null != dstPath)
					{
						if (!dstPath.exists())
						{
							dstPath.mkdirs();
							
							File[] pathFiles = srcPath.listFiles();
							if (null != pathFiles)
							{
								String strSrcFile;
								String strDstFile;
								
								for (File pathFile : pathFiles)
								{
									strSrcFile = pathFile.getAbsolutePath();
									strDstFile = strSrcFile.replace(strSrcPath, strDstPath);
									if (pathFile.isDirectory())
									{
										movePath(strSrcFile, strDstFile);
									}
									else
									{
										pathFile.renameTo(new File(strDstFile));
									}
								}
								bRet = true;
							}
						}
					}
				}
			}
		}
		
		return bRet;
	}
	
	/**
	 * Deletes bottom-up, children before the folder, because File.delete removes only empty
	 * folders. A plain file lists as null, so it returns false and leaves the file.
	 */
	public static boolean removePath(String strPath)
	{
		boolean bRet = false;
		
		if (!AlgoString.isEmpty(strPath))
		{
			File path = new File(strPath);
			if (null != path)
			{
				if (path.exists())
				{
					File[] pathFiles = path.listFiles();
					if (null != pathFiles)
					{
						String strSrcFile;
						
						for (File pathFile : pathFiles)
						{
							if (pathFile.isDirectory())
							{
								strSrcFile = pathFile.getAbsolutePath();
								removePath(strSrcFile);
							}
							else
							{
								pathFile.delete();
							}
						}
						path.delete();
						bRet = true;
					}
				}
			}
		}
		
		return bRet;
	}
	
	/**
	 * Same walk as removePath, but the top folder is kept and left empty.
	 */
	public static boolean clearPath(String strPath)
	{
		boolean bRet = false;
		
		if (!AlgoString.isEmpty(strPath))
		{
			File path = new File(strPath);
			if (null != path)
			{
				if (path.exists())
				{
					File[] pathFiles = path.listFiles();
					if (null != pathFiles)
					{
						String strSrcFile;
						
						for (File pathFile : pathFiles)
						{
							if (pathFile.isDirectory())
							{
								strSrcFile = pathFile.getAbsolutePath();
								removePath(strSrcFile);
							}
							else
							{
								pathFile.delete();
							}
						}
						bRet = true;
					}
				}
			}
		}
		
		return bRet;
	}
	
	/**
	 * Skips the empty and validity checks; a null argument makes the File constructor throw.
	 */
	public static boolean existFile(String strFile)
	{
		boolean bRet = false;
		
		File file = new File(strFile);
		if (null != file)
		{
			bRet = file.exists();
		}
		
		return bRet;
	}
	
	/**
	 * Creates or truncates the destination, then streams the source into it in 2 MB chunks.
	 * Returns false if either file cannot be opened or any read or write fails, and the
	 * destination may then hold only part of the data.
	 */
	public static boolean copyFile(String strSrcFile, String strDstFile)
	{
		boolean bRet = false;
		
		RandomAccessFile rfile = null;
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		
		try
		{
			rfile = new RandomAccessFile(strDstFile, "rw");
			rfile.setLength(0);
			
			fis = new FileInputStream(new File(strSrcFile));
			bis = new BufferedInputStream(fis);
			
			int nLen = -1;
			byte[] buffer = new byte[2 * 1024 * 1024];
			while (-1 != (nLen = bis.read(buffer)))
			{
				rfile.write(buffer, 0, nLen);
			}
			
			// Nulling after each close lets the finally block skip streams that are already
			// closed.
			rfile.close();
			rfile = null;
			bis.close();
			bis = null;
			fis.close();
			fis = null;
			
			bRet = true;
		}
		catch (FileNotFoundException e)
		{
			if (null != rfile)
			{
				try
				{
					rfile.close();
				}
				catch (Exception e1)
				{
				}
			}
			
			if (null != bis)
			{
				try
				{
					bis.close();
				}
				catch (Exception e1)
				{
				}
			}
			
			if (null != fis)
			{
				try
				{
					fis.close();
				}
				catch (Exception e1)
				{
				}
			}
		}
		catch (IOException e)
		{
			if (null != rfile)
			{
				try
				{
					rfile.close();
				}
				catch (Exception e1)
				{
				}
			}
			
			if (null != bis)
			{
				try
				{
					bis.close();
				}
				catch (Exception e1)
				{
				}
			}
			
			if (null != fis)
			{
				try
				{
					fis.close();
				}
				catch (Exception e1)
				{
				}
			}
		}
		finally
		{
			if (null != rfile)
			{
				try
				{
					rfile.close();
				}
				catch (Exception e1)
				{
				}
			}
			
			if (null != bis)
			{
				try
				{
					bis.close();
				}
				catch (Exception e1)
				{
				}
			}
			
			if (null != fis)
			{
				try
				{
					fis.close();
				}
				catch (Exception e1)
				{
				}
			}
		}
		
		return bRet;
	}
	
	/**
	 * Both names must pass AlgoPath.isValidFile, the source must exist and the destination must
	 * not, so an existing target is never overwritten.
	 */
	public static boolean moveFile(String strSrcFile, String strDstFile)
	{
		boolean bRet = false;
	
		if (!AlgoString.isEmpty(strSrcFile) && !AlgoString.isEmpty(strDstFile))
		{
			if (AlgoPath.isValidFile(strSrcFile) && AlgoPath.isValidFile(strDstFile))
			{
				File oldFile = new File(strSrcFile);
				File newFile = new File(strDstFile);
				if (null != oldFile && null != newFile)
				{
					if (oldFile.exists() && !newFile.exists())
					{
						bRet = oldFile.renameTo(newFile);
					}
				}
			}
		}
		
		return bRet;
	}
	
	/**
	 * True means the file existed when checked; the result of delete is not reported.
	 */
	public static boolean removeFile(String strFile)
	{
		boolean bRet = false;
		
		if (!AlgoString.isEmpty(strFile) && AlgoPath.isValidFile(strFile))
		{
			File file = new File(strFile);
			if (null != file)
			{
				if (file.exists())
				{
					file.delete();
					bRet = true;
				}
			}
		}
		
		return bRet;
	}
	
	/**
	 * Always returns true; a null list throws when iterated.
	 */
	public static boolean removeFiles(ArrayList<String> strFiles)
	{
		for (String strFile : strFiles)
		{
			removeFile(strFile);
		}
		
		return true;
	}
}
