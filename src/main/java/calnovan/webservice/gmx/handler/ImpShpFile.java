/*
 * Imports shapefile-style feature data into a database table reached through a named pool node, in
 * one of three request modes. FILE parses a ReadNet stream taken from the request body, NET reads
 * a shapefile already stored in the user's upload directory and reprojects it, and STATE reports
 * progress kept in the session. Both import paths follow one sequence: check that the table is
 * absent, create it with fixed _gid, _annox, _annoy and _geometry columns, insert the records in
 * one transaction, then add a GIST index on _geometry. Each outcome is answered as a small
 * ImpShpFile XML reply, and progress is published through the ImpShpFile_precent session
 * attribute.
 */
package calnovan.webservice.gmx.handler;

import calnovan.geom.Coordinate;
import calnovan.geom.TypeDef;
import calnovan.geom.XGeometry;
import calnovan.geom.shp.DBaseField;
import calnovan.geom.shp.SHP2GEOM;
import calnovan.geom.shp.ShapeFileReader;
import calnovan.geom.shp.ShpDataStore;
import calnovan.io.GEOM2WKB;
import calnovan.io.QueryDB;
import calnovan.io.ReadNet;
import calnovan.io.XColumn;
import calnovan.io.geotrans.GeoParam;
import calnovan.io.geotrans.GeoTrans;
import calnovan.service.DBConnection;
import calnovan.service.DBPoolManager;
import calnovan.service.web.WebService;
import calnovan.utils.Base64Util;
import calnovan.utils.ExByteBuffer;
import calnovan.utils.IOUtil;
import calnovan.utils.StrUtil;
import calnovan.webservice.WebUtil;
import calnovan.webservice.gmx.GmxMapServiceHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ImpShpFile implements GmxMapServiceHandler
{

	@Override
	public void destroy()
	{
	}

	@Override
	public void perform(HashMap urlParam, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		
		//该方式为直接通过geovlet标准的网络格式传输,传输过程不需要读写本地文件
		String mode = (String) urlParam.get("MODE");
		if(mode.equalsIgnoreCase("FILE"))
		{
			// CNT is the sender's record count and serves only as the progress denominator; when
			// it is absent, total stays 0.
			String cnt = (String) urlParam.get("CNT");
			long total = 0;
			if(!StrUtil.isEmpty(cnt))
			{
				total = Long.valueOf(cnt);
			}
			
			ReadNet net = null;
			HttpSession session = null;
			try 
			{
				session = request.getSession();
				// Progress starts at "0" so that a STATE poll sent right after the upload begins
				// gets a number rather than STATE_NULL.
				session.setAttribute("ImpShpFile_precent", "0");
				
				ReadableByteChannel rc = Channels.newChannel( request.getInputStream() );
				net = new ReadNet(rc);
				// execute() runs before any getter, because the table type, node, name, EPSG and
				// columns are all read from net afterwards.
				net.execute();
				
				int tblType = net.getTblType();
				String nodeName = net.getNodeName();
				String tblName = net.getTblName();
				int tgtEPSG = net.getTgtEPSG();
				XColumn[] cols = net.getColumns();
				
				String schema = "public";
				String tbl = tblName;
				// A qualified name splits on the dot, so "gis.roads" gives schema gis and table
				// roads, while an unqualified name falls back to public. Both parts are
				// lower-cased for the lookup because quoteName lower-cases the name it creates.
				if(tblName.contains("."))
				{
					String[] tuple = tblName.split("\\.");
					schema = tuple[0];
					tbl = tuple[1];
				}
				
				//判断数据表是否已经存在
				if(tableExists(nodeName, schema.toLowerCase(), tbl.toLowerCase()))
				{
					WebUtil.sendNoneHeaderXML(response, "<ImpShpFile><Result>exist_table</Result><Value>" + tblName + "</Value></ImpShpFile>");
					return;
				}
				
				//创建数据表			
				try
				{
					String sql = buildCreateTableSql(tblName, tblType, tgtEPSG, cols);
					// executeUpdate commits on its own connection, so the table already exists and
					// stays committed before any insert starts.
					executeUpdate(nodeName, sql);
				}
				catch(Exception e)
				{
					WebUtil.sendNoneHeaderXML(response, "<ImpShpFile><Result>create_error</Result><Value>" + tblName + "</Value></ImpShpFile>");
					return;
				}
				
				//插入数据
				int totalRec = -1;
				try
				{
					// All inserts run in one transaction that is rolled back on failure, so the
					// empty table is the only thing left to remove.
					totalRec = insertNetRecords(net, nodeName, session, total);
				}
				catch(Exception e)
				{
					//删除刚创建的数据表，以便重新导入
					try {
						// Errors from the drop are swallowed so that the client still receives
						// insert_error instead of a servlet exception.
						executeUpdate(nodeName, "DROP TABLE " + quoteName(tblName));
					} catch (Exception e1) {}
					WebUtil.sendNoneHeaderXML(response, "<ImpShpFile><Result>insert_error</Result><Value>" + tblName + "</Value></ImpShpFile>");
					return;
				}	
				
				//创建索引
				String createIndex = buildIndexSql(tblName, "_geometry");
				// The GIST index on _geometry is created only once all rows have been inserted.
				executeUpdate(nodeName, createIndex);
				
				// On success, Value carries the number of inserted rows rather than the table
				// name.
				WebUtil.sendNoneHeaderXML(response, "<ImpShpFile><Result>success</Result><Value>" + totalRec + "</Value></ImpShpFile>");
			} 
			catch (Exception e)
			{
				throw new ServletException(IOUtil.getStackTrace(e));
			}
			finally
			{
				if(net != null)
				{
					net.close();
				}
				if(session != null)
				{
					// Removing the attribute here makes later STATE polls answer STATE_NULL,
					// whether the import succeeded, returned early or threw.
					session.removeAttribute("ImpShpFile_precent");
				}
			}
		}
		else if(mode.equalsIgnoreCase("NET"))
		{
			//以本地文件作为网络传输的形式
			//该方式是将shp文件传输到服务器端进行解析，然后插入到数据库中
			importNet(urlParam, request, response);
		}
		else if(mode.equalsIgnoreCase("STATE"))
		{
			// Progress is stored per session, so the poll has to come from the same HTTP session
			// as the running import.
			Object per = request.getSession().getAttribute("ImpShpFile_precent");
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
	 * 导入服务器上的shp文件
	 */
	private void importNet(HashMap urlParam, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		ShapeFileReader shpin = new ShapeFileReader();
		HttpSession session = null;
		try
		{			
			session = request.getSession();
			session.setAttribute("ImpShpFile_precent", "0");
			
			String fileRoot = (String) urlParam.get("SHP-STORE-PATH");
			String usrName = (String) urlParam.get("USR");
			String fileName = (String) urlParam.get("FN");
			String tblName = (String) urlParam.get("TBL");
			String nodeName = (String) urlParam.get("NODE");
			
			String paramXml = (String) urlParam.get("PARAM");
			// PARAM arrives Base64-encoded. Its bytes are decoded as UTF-8 and then URL-decoded to
			// recover the target coordinate parameter XML.
			byte[] paramRaw = Base64Util.base64Decode(paramXml);
			paramXml = new String(paramRaw, "UTF-8");
			paramXml = URLDecoder.decode(paramXml, "UTF-8");
			
			//本文件保存路径
			File root = new File(fileRoot);
			// entryFile keeps both the user directory and the shapefile path inside the storage
			// root, and throws IOException otherwise.
			File dir = UploadShpFile.entryFile(root, usrName);
			
			//打开对应的文件
			String shpFile = UploadShpFile.entryFile(dir, fileName).getAbsolutePath();
			shpin.open(shpFile);
			
			//获取dbf文件头的字段列表
			ArrayList<XColumn> cols = new ArrayList<XColumn>();
			ArrayList<DBaseField> list = shpin.getDBaseReader().getHeader().getFields();
			for(DBaseField dbf : list)
			{
				// Each dBase header field becomes one XColumn in header order, and the CREATE and
				// INSERT statements both follow that order.
				XColumn col = ShpDataStore.getXColumn(dbf);
				cols.add(col);
			}
			XColumn[] fields = cols.toArray(new XColumn[cols.size()]);
			
			
			//解析数据表的名称
			String schema = "public";
			String tbl = tblName;
			if(tblName.contains("."))
			{
				String[] tuple = tblName.split("\\.");
				schema = tuple[0];
				tbl = tuple[1];
			}
			
			//下面是shp文件的操作
			//坐标转换的参数
			GeoParam tgtParam = GeoParam.parseXML(paramXml);
			// The source parameters come from the FN + ".prm" file in the same user directory, and
			// only its first line is parsed.
			GeoParam srcParam = readParamFile(new File(dir, fileName + ".prm"));
			
			//构建简单几何信息
			int tgtEPSG = tgtParam.epsg;
			// The geometry type of the table follows the shape type given in the shapefile header.
			int tblType = ShpDataStore.geomType(shpin.getShpReader().getShpHeader().getShpType());
			
			//判断数据表是否已经存在
			if(tableExists(nodeName, schema.toLowerCase(), tbl.toLowerCase()))
			{
				WebUtil.sendNoneHeaderXML(response, "<ImpShpFile><Result>exist_table</Result><Value>" + tblName + "</Value></ImpShpFile>");
				return ;
			}
			
			//创建数据表			
			try
			{
				String sql = buildCreateTableSql(tblName, tblType, tgtEPSG, fields);
				executeUpdate(nodeName, sql);
			}
			catch(Exception e)
			{
				WebUtil.sendNoneHeaderXML(response, "<ImpShpFile><Result>create_error</Result><Value>" + tblName + "</Value></ImpShpFile>");
				return ;
			}
			
			//插入数据
			int totalRec = -1;
			try
			{
				totalRec = insertShpRecords(shpin, nodeName, tblName, fields, srcParam, tgtParam, session);
			}
			catch(Exception e)
			{
				//删除刚创建的数据表，以便重新导入
				try {
					executeUpdate(nodeName, "DROP TABLE " + quoteName(tblName));
				} catch (Exception e1) {}
				WebUtil.sendNoneHeaderXML(response, "<ImpShpFile><Result>insert_error</Result><Value>" + tblName + "</Value></ImpShpFile>");
				return ;
			}	
			
			//创建索引
			String createIndex = buildIndexSql(tblName, "_geometry");
			executeUpdate(nodeName, createIndex);
			
			WebUtil.sendNoneHeaderXML(response, "<ImpShpFile><Result>success</Result><Value>" + totalRec + "</Value></ImpShpFile>");
			
		} 
		catch (Exception e)
		{
			throw new ServletException(IOUtil.getStackTrace(e));
		}
		finally
		{
			shpin.close();
			if(session != null)
			{
				session.removeAttribute("ImpShpFile_precent");
			}
		}
	}
	
	/**
	 * Reads only the first line of the file and parses it as GeoParam XML. Any failure, including
	 * a missing file, is rethrown as an IOException carrying the stack trace.
	 */
	private static GeoParam readParamFile(File prmFile)throws IOException 
	{
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new FileReader(prmFile));
			String txt = br.readLine();
			return GeoParam.parseXML(txt);
		}
		catch(Exception e)
		{
			throw new IOException(IOUtil.getStackTrace(e));
		}
		finally
		{
			IOUtil.close(br);
		}
	}
	
	
	/**
	 * 往数据库中插入数据
	 */
	private static int insertShpRecords(ShapeFileReader shpin, String nodeName, String tblName, XColumn[] fields, 
			GeoParam srcParam, GeoParam tgtParam, HttpSession session) throws ServletException
	{
		// A single 1 MiB direct buffer is reused for every record's WKB. It is cleared before each
		// encode and flipped before the copy, so only the current geometry's bytes are taken.
		ExByteBuffer buf = ExByteBuffer.allocateDirect(1024 * 1024);
		DBPoolManager manager = DBPoolManager.getManager();
		DBConnection conn = null;
		QueryDB db = null;
		int count = 0;
		try 
		{
			//shp文件的记录条目
			int total = shpin.getShpReader().getNumRecords();
			
			//坐标转换器
			GeoTrans trans = null;
			// A transformer is built only when the EPSG codes differ; otherwise trans stays null
			// and is passed as null to SHP2GEOM.convert.
			if(srcParam.epsg != tgtParam.epsg)
			{
				trans = new GeoTrans();
				trans.setModel(srcParam, tgtParam);
			}			
			
			/**
			 * 往数据库中插入数据
			 */
			conn = manager.getConnection(nodeName);
			Connection dbc = conn.connection();
			
			String sql = buildInsertSql(tblName, tgtParam.epsg, fields);
			
			db = new QueryDB(dbc, sql);
			// Autocommit is off, so the rows either land together in the final commit or are all
			// discarded by the rollback.
			db.setAutoCommit(false);
			while(shpin.next())
			{
				//注意，由于sql语句中关于_gid项需要数据库自动配置，
				//所以填充参数的参数值序号会比dbf字段值的序号要多加1位
				int s = 1;
				for(int i=0; i<fields.length; i++)
				{
					if(fields[i].getColName().equalsIgnoreCase("_gid"))
					{
						continue;
					}
					
					//构建字段的参数
					switch(fields[i].getType())
					{
					case 25:
						//float
						db.setFloat(s, shpin.getFloat(s-1));
						break;
					case 26:
						//double
						db.setDouble(s, shpin.getDouble(s-1));
						break;
					case 23:
						//int
						//因为shp的个数基本上    <= 21亿  范围之间，所以可以和int类型转换
						db.setInt(s, (int) shpin.getLong(s-1));
						break;
					case 24:
						//long
						db.setLong(s, shpin.getLong(s-1));
						break;
					case 27:
						//String
						db.setString(s, shpin.getString(s-1));
						break;
					}
					
					//下一个字段
					s++;
				}
				
				//生成几何体数据
				XGeometry geom = SHP2GEOM.convert(shpin.getShape(), trans);
				
				//生成几何体数据的标注信息
				Coordinate coord = geom.getLabelLocate();
				db.setDouble(s++, coord.x);
				db.setDouble(s++, coord.y);
				
				//序列化
				buf.clear();
				GEOM2WKB.convert(geom, buf);
				buf.flip();
				byte[] data = new byte[buf.remaining()];
				buf.get(data);
				db.setBytes(s, data);
				
				db.execute();
				db.clearStmt();
				
				// The percentage uses the count before it is incremented. With total 200, the 50th
				// record (count 49) stores round(24.5) = "25", so the last record stays below 100,
				// and 100 is set after the loop.
				session.setAttribute("ImpShpFile_precent", String.valueOf((int)Math.round(count/(double)total*100)));
				count++;
				
			}
			session.setAttribute("ImpShpFile_precent", "100");
			db.commit();
			return count;
		} 
		catch (Exception e)
		{
			WebService.get().getServiceLogger().error(IOUtil.getStackTrace(e));
			try {
				db.rollback();
			} catch (Exception e1) {}
			throw new ServletException(IOUtil.getStackTrace(e));
		}
		finally
		{
			// On every path the connection returns to the pool and the statement is cleaned up.
			manager.freeConnection(conn, nodeName);
			closeDb(db);
		}
	}
	
	/**
	 * 往数据库中插入网络传输的数据
	 */
	private static int insertNetRecords(ReadNet net, String nodeName, HttpSession session, long total) throws ServletException
	{
		DBPoolManager manager = DBPoolManager.getManager();
		DBConnection conn = null;
		QueryDB db = null;
		int count = 0;
		try 
		{			
			/**
			 * 往数据库中插入数据
			 */
			conn = manager.getConnection(nodeName);
			Connection dbc = conn.connection();
			
			int tgtEPSG = net.getTgtEPSG();
			// Fields are bound in their own order, skipping only _gid, while the SQL puts _annox,
			// _annoy and _geometry last. The stream must therefore list those three after all
			// other columns for the values to reach the right columns.
			XColumn[] fields = net.getColumns();
			
			String sql = buildInsertSql(net.getTblName(), tgtEPSG, fields);
			
			db = new QueryDB(dbc, sql);
			db.setAutoCommit(false);
			while(net.next())
			{
				//注意，由于sql语句中关于_gid项需要数据库自动配置，
				//所以参数序号s跳过_gid，而字段值按其自身的序号i读取
				int s = 1;
				for(int i=0; i<fields.length; i++)
				{
					if(fields[i].getColName().equalsIgnoreCase("_gid"))
					{
						continue;
					}
					
					//构建字段的参数
					switch(fields[i].getType())
					{
					case 25:
						//float
						db.setFloat(s, net.getFloat(i));
						break;
					case 26:
						//double
						db.setDouble(s, net.getDouble(i));
						break;
					case 23:
						//int
						//因为shp的个数基本上    <= 21亿  范围之间，所以可以和int类型转换
						db.setInt(s, net.getInt(i));
						break;
					case 24:
						//long
						db.setLong(s, net.getLong(i));
						break;
					case 27:
						//String
						db.setString(s, net.getString(i));
						break;
					case 28:
					{
						//byte[]
						db.setBytes(s, net.getBytes(i));
						break;
					}
					// Both type codes share the getWKB path, and the bytes are bound to whatever
					// slot the field occupies.
					case 13:
					case 15:
					{
						//wkb
						db.setBytes(s, net.getWKB(i));
						break;
					}
					}
					
					//下一个字段
					s++;
				}
				
				db.execute();
				db.clearStmt();
				
				session.setAttribute("ImpShpFile_precent", String.valueOf((int)Math.round(count/(double)total*100)));
				count++;
				
			}
			session.setAttribute("ImpShpFile_precent", "100");
			db.commit();
			return count;
		} 
		catch (Exception e)
		{
			WebService.get().getServiceLogger().error(IOUtil.getStackTrace(e));
			try {
				db.rollback();
			} catch (Exception e1) {}
			throw new ServletException(IOUtil.getStackTrace(e));
		}
		finally
		{
			manager.freeConnection(conn, nodeName);
			closeDb(db);
		}
	}
	
	/**
	 * 判断数据表是否存在
	 */
	private static boolean tableExists(String nodeName, String schema, String tblName) throws ServletException
	{
		// SELECT EXISTS returns exactly one row, so rst.next() is called once without checking its
		// result. The names must match exactly, which is why callers pass them lower-cased.
		String sql = "SELECT EXISTS( SELECT * FROM information_schema.tables WHERE table_schema=? AND table_name=?);";
		
		DBPoolManager manager = DBPoolManager.getManager();
		DBConnection conn = null;
		QueryDB db = null;
		try 
		{
			conn = manager.getConnection(nodeName);
			Connection dbc = conn.connection();
			
			db = new QueryDB(dbc, sql);
			db.setString(1, schema);
			db.setString(2, tblName);
			db.execute();
			ResultSet rst = db.getStatement().getResultSet();
			rst.next();
			return rst.getBoolean(1);
		} 
		catch (Exception e)
		{
			throw new ServletException(IOUtil.getStackTrace(e));
		}
		finally
		{
			manager.freeConnection(conn, nodeName);
			closeDb(db);
		}
	}
	
	
	/**
	 * Runs one statement on a freshly pooled connection and commits it at once; on failure it
	 * logs, rolls back and rethrows as ServletException. Because each call commits on its own, a
	 * table created here survives a later insert failure unless it is dropped explicitly.
	 */
	private static void executeUpdate(String nodeName, String sql) throws ServletException
	{
		DBPoolManager manager = DBPoolManager.getManager();
		DBConnection conn = null;
		QueryDB db = null;
		try 
		{
			conn = manager.getConnection(nodeName);
			Connection dbc = conn.connection();
			
			db = new QueryDB(dbc, sql);
			db.setAutoCommit(false);
			db.execute();
			db.commit();
		} 
		catch (Exception e)
		{
			WebService.get().getServiceLogger().error(IOUtil.getStackTrace(e));
			try {
				db.rollback();
			} catch (Exception e1) {}
			throw new ServletException(IOUtil.getStackTrace(e));
		}
		finally
		{
			manager.freeConnection(conn, nodeName);
			closeDb(db);
		}
	}
	
	/**
	 * 构建数据表插入sql语句
	 */
	private static String buildInsertSql(String tblName, int tgtEPSG, XColumn[] fields)
	{
		StringBuilder colNames = new StringBuilder(100);
		StringBuilder paramVals = new StringBuilder(100);
		
		// The four reserved columns are left out of this loop and appended in a fixed order, and
		// _gid is never inserted because SERIAL fills it. Example: fields [name, _gid, area] with
		// EPSG 4326 give the columns quote(name), quote(area), _annox, _annoy, _geometry and the
		// values ?,?,?,?,ST_GeomFromWKB(?,4326).
		for(int i=0; i<fields.length; i++)
		{
			if(fields[i].getColName().equalsIgnoreCase("_gid")
					|| fields[i].getColName().equalsIgnoreCase("_annox")
					|| fields[i].getColName().equalsIgnoreCase("_annoy")
					|| fields[i].getColName().equalsIgnoreCase("_geometry"))
			{
				continue;
			}
			
			colNames.append(QueryDB.quote(fields[i].getColName().toLowerCase())).append(",");
			paramVals.append("?,");
		}
		
		colNames.append("_annox,_annoy, _geometry");
		paramVals.append("?,?,ST_GeomFromWKB(?,").append(tgtEPSG).append(")");
		
		StringBuilder sb = new StringBuilder(8192);
		sb.append(" insert into ").append(quoteName(tblName));
		sb.append(" (").append(colNames.toString()).append(") values (");
		sb.append(paramVals.toString()).append(");");
		return sb.toString();
	}
	
	/**
	 * 构建创建数据表sql语句
	 */
	private static String buildCreateTableSql(String tblName, int geomType, int tgtEPSG, XColumn[] fields)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ").append(quoteName(tblName)).append("(");
		
		// Reserved names are dropped from the source fields and redeclared below with fixed types,
		// so a source column with the same name cannot produce a duplicate definition.
		for(int i=0; i<fields.length; i++)
		{
			if(fields[i].getColName().equalsIgnoreCase("_gid")
				|| fields[i].getColName().equalsIgnoreCase("_annox")
					|| fields[i].getColName().equalsIgnoreCase("_annoy")
					|| fields[i].getColName().equalsIgnoreCase("_geometry"))
			{
				continue;
			}			
			sb.append(fields[i].sql()).append(",");
		}
		sb.append(" _gid SERIAL PRIMARY KEY,");
		sb.append(" _annox NUMERIC(20,4) DEFAULT 0.0,");
		sb.append(" _annoy NUMERIC(20,4) DEFAULT 0.0,");
		// The geometry column is constrained to the type name from TypeDef.asString and to the
		// target EPSG, which is the same SRID the inserts pass to ST_GeomFromWKB.
		sb.append(" _geometry GEOMETRY(").append(TypeDef.asString(geomType)).append(",").append(tgtEPSG).append(")");
		sb.append(");");
		
		return sb.toString();
	}
	
	/**
	 * 构建索引
	 */
	private static String buildIndexSql(String tblName, String colName)
	{
		StringBuilder sb = new StringBuilder(100);
		// The index name is the lower-cased table name with dots turned into underscores, plus
		// _gidx, so gis.Roads gives gis_roads_gidx.
		sb.append("CREATE INDEX ").append(QueryDB.quote(tblName.toLowerCase().replaceAll("\\.", "_") + "_gidx"));
		sb.append(" ON ").append(quoteName(tblName));
		sb.append(" USING GIST(").append(colName).append(")");
		sb.append(";");
		return sb.toString();
	}
	
	/**
	 * 小写的表名，每一部分都作为带引号的标识符
	 */
	private static String quoteName(String tblName)
	{
		// Each dot-separated part is lower-cased and quoted on its own, so "Gis.Roads" becomes
		// quote("gis") + "." + quote("roads"), which matches the lower-cased names that
		// tableExists looks up.
		String[] parts = tblName.toLowerCase().split("\\.");
		StringBuilder sb = new StringBuilder(QueryDB.quote(parts[0]));
		for(int i=1; i<parts.length; i++)
		{
			sb.append(".").append(QueryDB.quote(parts[i]));
		}
		return sb.toString();
	}
	
	private static void closeDb(QueryDB db)
	{
		// Accepts null so that the finally blocks can call it even when no statement was ever
		// created.
		if(db != null)
		{
			db.cleanUp();
		}
	}
}
