/*
 * Stores the raw request body as file FN in the USR subdirectory of the storage root, creating
 * that directory when it is absent. Both names pass through UploadShpFile.entryFile, so neither
 * can resolve outside its parent, and no reply body is written on success.
 */
package calnovan.webservice.gmx.handler;

import calnovan.utils.IOUtil;
import calnovan.webservice.gmx.GmxMapServiceHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 上传Xls文件
 */
public class UploadXlsFile implements GmxMapServiceHandler
{

	@Override
	public void destroy()
	{
	}

	@Override
	public void perform(HashMap urlParam, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String fnRoot = (String) urlParam.get("SHP-STORE-PATH");
		String usrName = (String) urlParam.get("USR");
		
		File root = new File(fnRoot);
		File dir = UploadShpFile.entryFile(root, usrName);
		if(!dir.exists())
		{
			dir.mkdirs();
		}
		
		String xlsName = (String) urlParam.get("FN");
		
		BufferedInputStream bis = null;
		FileOutputStream out = null;
		try
		{
			//读取请求数据
			bis = new BufferedInputStream(request.getInputStream());
			out = new FileOutputStream(UploadShpFile.entryFile(dir, xlsName));
			
			//保存文件
			IOUtil.copyStream(bis, out);
		}	
		catch(Exception e)
		{
			throw new ServletException(IOUtil.getStackTrace(e));
		}
		finally
		{
			IOUtil.close(out);
			IOUtil.close(bis);
		}		
	}
}
