/*
 * Packs files into ZIP archives and unpacks them with java.util.zip, streaming through 2 MB
 * buffers. zip writes each file as one entry through a BufferedOutputStream layered on the
 * ZipOutputStream. unzip reads entries from a ZipInputStream through a BufferedInputStream and
 * skips any entry whose resolved path falls outside the target folder. Each method returns true
 * only when its whole pass finishes without an IOException. Streams are closed on success and on
 * failure.
 */
package cn.pridalor.app.smartdevice.anr.core.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils
{
	/**
	 * Builds a flat archive: each file directly in a folder, or a single file, is stored under its
	 * bare name; subfolders are left out. Any existing target is deleted first.
	 */
	public static boolean zip(String strSrcPath, String strDstPath)
	{
		boolean bRet = false;
		
		File srcPath = new File(strSrcPath);
		File dstPath = new File(strDstPath);
		
		if (null != srcPath)
		{
			if (srcPath.exists())
			{
				if (null != dstPath)
				{
					if (dstPath.exists())
					{
						dstPath.delete();
					}
				}
				
				File[] pathFiles = null;
				if (srcPath.isDirectory())
				{
					pathFiles = srcPath.listFiles();
				}
				else
				{
					pathFiles = new File[]{srcPath};
				}
			
				FileOutputStream fos = null;
				ZipOutputStream zos = null;
				BufferedOutputStream bos = null;
				
				FileInputStream fis = null;
				BufferedInputStream bis = null;
				
				try
				{
					fos = new FileOutputStream(strDstPath);
					zos = new ZipOutputStream(fos);
					zos.setLevel(Deflater.DEFAULT_COMPRESSION);
					
					// Data flows through bos into zos. Flushing after every write empties bos
					// before the next putNextEntry, so bytes from one file cannot land in the next
					// entry.
					bos = new BufferedOutputStream(zos);
					for (File pathFile : pathFiles)
					{
						if (pathFile.isDirectory())
						{
							continue;
						}
						fis = new FileInputStream(pathFile);
						bis = new BufferedInputStream(fis);
						
						// Entries carry no folder prefix, so unzip writes them directly into its
						// target folder.
						ZipEntry zipEntry = new ZipEntry(pathFile.getName());
						zos.putNextEntry(zipEntry);
						
						int nLen = -1;
						byte[] buffer = new byte[2 * 1024 * 1024];
						while (-1 != (nLen = bis.read(buffer)))
						{
							bos.write(buffer, 0, nLen);
							bos.flush();
						}
						
						bis.close();
						bis = null;
						fis.close();
						fis = null;
					}
				
					bRet = true;
				}
				catch (IOException e)
				{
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
					
					if (null != bos)
					{
						try
						{
							bos.close();
						}
						catch (Exception e1)
						{
						}
					}
					
					if (null != zos)
					{
						try
						{
							zos.close();
						}
						catch (Exception e1)
						{
						}
					}
					
					if (null != fos)
					{
						try
						{
							fos.close();
						}
						catch (Exception e1)
						{
						}
					}
				}
				finally
				{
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
					
					if (null != bos)
					{
						try
						{
							bos.close();
						}
						catch (Exception e1)
						{
						}
					}
					
					if (null != zos)
					{
						try
						{
							zos.close();
						}
						catch (Exception e1)
						{
						}
					}
					
					if (null != fos)
					{
						try
						{
							fos.close();
						}
						catch (Exception e1)
						{
						}
					}
				}
			}
		}
		
		return bRet;
	}
	
	/**
	 * Extracts every entry of the archive into strDstPath and creates that folder first if needed.
	 * Directory entries become folders, and file entries are written over any existing file of the
	 * same name.
	 */
	public static boolean unzip(String strSrcPath, String strDstPath)
	{
		boolean bRet = false;
	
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
				
				FileInputStream fis = null;
				ZipInputStream zis = null;
				BufferedInputStream bis = null;
				
				FileOutputStream fos = null;
				BufferedOutputStream bos = null;
				
				try
				{
					fis = new FileInputStream(strSrcPath);
					zis = new ZipInputStream(fis);
					
					// At the end of each entry zis reports end of stream, so the copy loop below
					// stops per entry and getNextEntry moves on to the next.
					bis = new BufferedInputStream(zis);
					
					// entries must stay inside the target folder
					String strDstRoot = dstPath.getCanonicalPath() + File.separator;
					
					ZipEntry zipEntry = null;
					while (null != (zipEntry = zis.getNextEntry()))
					{
						if (zipEntry.isDirectory())
						{
							File path = new File(strDstPath, zipEntry.getName());
							// Canonical paths resolve .. segments, so an entry named ../x lands
							// outside strDstRoot and is skipped. The trailing separator keeps a
							// sibling folder such as /out2 from matching /out.
							if (!path.getCanonicalPath().startsWith(strDstRoot))
							{
								continue;
							}
							if (null != path)
							{
								if (!path.exists())
								{
									path.mkdirs();
								}
							}
						}
						else
						{
							// The parent folder must already exist from an earlier directory
							// entry; otherwise FileOutputStream throws and the whole unzip returns
							// false.
							File file = new File(strDstPath, zipEntry.getName());
							if (!file.getCanonicalPath().startsWith(strDstRoot))
							{
								continue;
							}
							
							fos = new FileOutputStream(file);
							bos = new BufferedOutputStream(fos);
							
							int nLen = -1;
							byte[] buffer = new byte[2 * 1024 * 1024];
							while (-1 != (nLen = bis.read(buffer)))
							{
								bos.write(buffer, 0, nLen);
								bos.flush();
							}
							
							// Each entry's output streams are closed and nulled before the next
							// entry, so cleanup below only touches one that is still open.
							bos.close();
							bos = null;
							fos.close();
							fos = null;
						}
					}
					
					bRet = true;
				}
				catch (IOException e)
				{
					if (null != bos)
					{
						try
						{
							bos.close();
						}
						catch (Exception e1)
						{
						}
					}
					
					if (null != fos)
					{
						try
						{
							fos.close();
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
					
					if (null != zis)
					{
						try
						{
							zis.close();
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
					if (null != bos)
					{
						try
						{
							bos.close();
						}
						catch (Exception e1)
						{
						}
					}
					
					if (null != fos)
					{
						try
						{
							fos.close();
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
					
					if (null != zis)
					{
						try
						{
							zis.close();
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
			}
		}
		
		return bRet;
	}
}
