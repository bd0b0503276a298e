/*
 * Receives a zipped shapefile upload, unpacks it into a per-user directory under the storage root,
 * and builds an R-tree index file of feature envelopes and record positions for it. With no MODE
 * the upload runs, and with STATE the progress held in the UpShpFile_precent session attribute is
 * returned. entryFile confines every path built from request input to its parent directory, and
 * the import and spreadsheet handlers use it too.
 */
package calnovan.webservice.gmx.handler;

import spatial.rtree.index.ShpIndex;

import calnovan.geom.shp.DBaseReader;
import calnovan.geom.shp.ShpEnvelope;
import calnovan.geom.shp.ShpReader;
import calnovan.utils.IOUtil;
import calnovan.utils.StrUtil;
import calnovan.webservice.WebUtil;
import calnovan.webservice.gmx.GmxMapServiceHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 上传Shp文件
 */
public class UploadShpFile implements GmxMapServiceHandler
{

	@Override
	public void destroy()
	{
	}

	@Override
	public void perform(HashMap urlParam, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String mode = (String) urlParam.get("MODE");
		if(StrUtil.isEmpty(mode))
		{
			String fnRoot = (String) urlParam.get("SHP-STORE-PATH");
			String usrName = (String) urlParam.get("USR");
			
			// The root and the user name are both needed to form the target directory, and missing
			// either one answers upload_error.
			if(StrUtil.isEmpty(fnRoot) || StrUtil.isEmpty(usrName))
			{
				WebUtil.sendNoneHeaderXML(response, "<UpShpFile><Result>upload_error</Result><Value></Value></UpShpFile>");
				return;
			}
			
			File root = new File(fnRoot);
			File dir = entryFile(root, usrName);
			if(!dir.exists())
			{
				dir.mkdirs();
			}
			
			saveShpUpload(request, response, dir, (String) urlParam.get("FN"));
		}
		else if(mode.equalsIgnoreCase("STATE"))
		{
			Object per = request.getSession().getAttribute("UpShpFile_precent");
			String value = "STATE_NULL";
			if(per != null && per instanceof String)
			{
				value = (String)per;
			}
			response.getWriter().println(value);
			response.getWriter().flush();
		}
	}
	
	/**
	 * 获取名称(压缩包条目、用户名或文件名)在dir下面对应的文件，必须位于dir之内
	 */
	static File entryFile(File dir, String name) throws IOException
	{
		File target = new File(dir, name);
		// Appending the separator stops a sibling such as /data/u2 from passing as inside /data/u.
		// With dir /data/u, the name "../x" resolves to /data/x, so it throws.
		String base = dir.getCanonicalPath();
		if(!base.endsWith(File.separator))
		{
			base = base + File.separator;
		}
		if(!target.getCanonicalPath().startsWith(base))
		{
			throw new IOException("Path is outside of the target directory: " + name);
		}
		return target;
	}
	
	/**
	 * 将文件上传到dir下面，并在dir下面建立索引文件 
	 */
	private void saveShpUpload(HttpServletRequest request, HttpServletResponse response, File dir, String prefix) throws ServletException, IOException
	{
		ZipInputStream zis = null;
		HttpSession session = request.getSession();
		
		DBaseReader dbf = null;
		ShpReader shp = null;
		FileInputStream shpIn = null;
		ShpIndex idx = null;
		try
		{			
			session.setAttribute("UpShpFile_precent", "0");

			//解压文件
			BufferedInputStream bis = new BufferedInputStream(request.getInputStream());			
			zis = new ZipInputStream(bis);
			ZipEntry entry = null;
			while((entry = zis.getNextEntry()) != null)
			{
				FileOutputStream out = null;
				try
				{
					//保存文件
					out = new FileOutputStream(entryFile(dir, entry.getName()));
					IOUtil.copyStream(zis, out);
					IOUtil.close(out);
				}
				catch(Exception e)
				{
					throw new Exception(IOUtil.getStackTrace(e));
				}
				finally
				{
					IOUtil.close(out);
				}
			}

			//打开dbf和shp文件
			dbf = new DBaseReader(new FileInputStream(entryFile(dir, prefix + ".dbf")).getChannel());			
			shpIn = new FileInputStream(entryFile(dir, prefix + ".shp"));
			shp = new ShpReader(shpIn.getChannel(),
					new FileInputStream(entryFile(dir, prefix + ".shx")).getChannel());
			

			//生成索引
			int featureNum = 0;
			ShpEnvelope bd = shp.getShpHeader().getEnvelope();
			idx = new ShpIndex(new float[]{(float)bd.minx, (float)bd.miny, (float)bd.maxx, (float)bd.maxy}, featureNum);
			
			long count = 0;
			// Total is doubled so that the record loop covers 0 to 50 percent: 100 records end at
			// count 100 of total 200, which is 50. Count and total are then handed to the listener
			// for the save.
			long total = shp.getNumRecords()<<1;
			// The loop stops as soon as either file runs out, so each index entry pairs the nth
			// shape with the nth dBase record.
			while(shp.next() && dbf.next())
			{
				//获取几何对象的外接矩形
				ShpEnvelope tmbd = shp.getShape().getEnvelope();
				
				//记录在shp文件中的偏移
				Long offset = shp.getIndexRecord().getOffset();
				
				//记录长度
				Long length = shp.getIndexRecord().getLength();
				
				//dbf文件中的位置
				Long dbfPosition = dbf.getRecordPosition();
				
				// Each entry stores the shape's offset and length from the .shx record, plus the
				// dBase record position, keyed by the shape's envelope.
				Long[] data = new Long[]{offset, length, dbfPosition};

				idx.insert(new float[]{(float)tmbd.minx, (float)tmbd.miny, (float)tmbd.maxx, (float)tmbd.maxy},data);
				
				count++;
				
				session.setAttribute("UpShpFile_precent", String.valueOf((int)Math.round(count/(double)total*100)));
			}
			idx.save(entryFile(dir, prefix + ".idx").getAbsolutePath(), new UploadProgressListener(session, count, total));
			

			session.setAttribute("UpShpFile_precent", "100");
			WebUtil.sendNoneHeaderXML(response, "<UpShpFile><Result>success</Result><Value></Value></UpShpFile>");
		}
		catch(Exception e)
		{
			throw new ServletException(IOUtil.getStackTrace(e));
		}
		finally
		{
			IOUtil.close(zis);
			
			if(dbf != null)
			{
				dbf.close();
			}
			
			if(shp != null)
			{
				shp.close();
			}
			IOUtil.close(shpIn);
			
			if(session != null)
			{
				session.removeAttribute("UpShpFile_precent");
			}
			
			if(idx != null)
			{
				idx.close();
			}
		}
	}
	
}
