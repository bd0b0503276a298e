/*
 * Serves shapefile data stored per user under SHP-STORE-PATH. With MODE=TYP it writes only the
 * file's geometry type code as text. In every other case it finds the spatial index for user and
 * file name, queries it with the requested box, reads each matching shape and dBase record, and
 * streams rows through WriteNet: the dBase fields, then a sequence id, a label point and the
 * geometry as WKB. Loaded indexes live in two shared maps guarded by the lastAccess lock; indexes
 * idle for over 20 minutes are closed after each feature request, and destroy closes all that
 * remain.
 */
package calnovan.webservice.gmx.handler;

import spatial.rtree.index.ShpIndex;

import calnovan.geom.Coordinate;
import calnovan.geom.Envelope;
import calnovan.geom.XGeometry;
import calnovan.geom.shp.DBaseField;
import calnovan.geom.shp.DBaseReader;
import calnovan.geom.shp.SHP2GEOM;
import calnovan.geom.shp.ShapeFileReader;
import calnovan.geom.shp.ShpDataStore;
import calnovan.geom.shp.ShpReader;
import calnovan.geom.shp.ShpShape;
import calnovan.io.GEOM2WKB;
import calnovan.io.WriteNet;
import calnovan.io.XColumn;
import calnovan.io.geotrans.GeoParam;
import calnovan.io.geotrans.GeoTrans;
import calnovan.service.web.WebService;
import calnovan.utils.Base64Util;
import calnovan.utils.ExByteBuffer;
import calnovan.utils.IOUtil;
import calnovan.utils.Logger;
import calnovan.utils.StrUtil;
import calnovan.webservice.WebUtil;
import calnovan.webservice.gmx.GmxMapServiceHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

public class GetShpFile implements GmxMapServiceHandler {

	/**
	 * Loaded indexes keyed as user@file, for example "u1@roads"; an entry is removed only after it
	 * has been closed.
	 */
	private Map indexCache = Collections.synchronizedMap(new HashMap());
	/**
	 * Same keys as indexCache, mapped to the Long millisecond time of last use; this map's monitor
	 * also guards indexCache.
	 */
	private Map lastAccess = Collections.synchronizedMap(new HashMap());

	@Override
	@SneakyThrows
	public void perform(HashMap data, HttpServletRequest request, HttpServletResponse response) {
		Logger serviceLogger = WebService.get().getServiceLogger();
		String shpStorePath = (String)data.get("SHP-STORE-PATH");
		String usr = (String)data.get("USR");
		String fn = (String)data.get("FN");
		// Type mode needs only USR and FN and returns before the box and PARAM are read.
		if("TYP".equalsIgnoreCase((String)data.get("MODE"))){
			File shpPath = UploadShpFile.entryFile(new File(shpStorePath), usr);
			String fileName = UploadShpFile.entryFile(shpPath, fn).getAbsolutePath();
			ShapeFileReader sfr = new ShapeFileReader();
			try{
				sfr.open(fileName);
				int type = ShpDataStore.geomType(sfr.getShpReader().getShpHeader().getShpType());
				response.getWriter().println(String.valueOf(type));
			}catch(Exception e){
				// Any failure is rethrown as IOException; @SneakyThrows lets that checked
				// exception leave perform undeclared.
				throw new IOException(IOUtil.getStackTrace(e));
			}finally{
				sfr.close();
			}
			return;
		}

		String minX = (String)data.get("MINX");
		String minY = (String)data.get("MINY");
		String maxX = (String)data.get("MAXX");
		String maxY = (String)data.get("MAXY");
		// PARAM arrives Base64-encoded; its bytes are read as UTF-8 and then URL-decoded to get
		// the target projection XML.
		String param = URLDecoder.decode(new String(Base64Util.base64Decode((String)data.get("PARAM")), "UTF-8"), "UTF-8");

		if(StrUtil.isEmpty(shpStorePath) || StrUtil.isEmpty(usr) ||StrUtil.isEmpty(minX) || StrUtil.isEmpty(minY) || StrUtil.isEmpty(maxX) || StrUtil.isEmpty(maxY)){
			String tempMsg = " Invalid Request Parameters. ";
			serviceLogger.error(tempMsg+"\r\n"+WebUtil.dumpParam(request));
			WebUtil.sendError(response, tempMsg);
			return;
		}

		File shpPath = UploadShpFile.entryFile(new File(shpStorePath), usr);
		ShpIndex index;
		// the cache is read, filled and evicted under one lock, and an index is marked accessed as it is handed out
		synchronized(lastAccess){
			// A hit skips reading the index from disk; a miss loads the .idx file and logs the
			// load time in milliseconds.
			index = (ShpIndex)indexCache.get(usr+"@"+fn);
			if(index == null){
				String indexFile = UploadShpFile.entryFile(shpPath, fn+".idx").getAbsolutePath();
				long bgt = System.currentTimeMillis();
				index = ShpIndex.load(indexFile);
				serviceLogger.info("LoadFromDiskShp.....  >>>>>> "+indexFile + " : " + (System.currentTimeMillis()-bgt));
				indexCache.put(usr+"@"+fn, index);
			}
			// Stamping on every use, hit or miss, protects the index from the eviction pass later
			// in this same call.
			lastAccess.put(usr+"@"+fn, System.currentTimeMillis());
		}
		// The four bounds are parsed as doubles; a non-numeric value throws NumberFormatException
		// out of perform.
		Envelope bbox = new Envelope(Double.parseDouble(minX), Double.parseDouble(minY), Double.parseDouble(maxX), Double.parseDouble(maxY));
		writeShpFeatures(response, param, shpPath, fn, bbox, index);
		// evict indexes not accessed for 20 minutes
		synchronized(lastAccess){
			Iterator iter = lastAccess.keySet().iterator();
			while(iter.hasNext()){
				Object tempKey = iter.next();
				// 20 * 60 * 1000 = 1,200,000 ms; an index last stamped 21 minutes ago is closed
				// and dropped from both maps.
				if(System.currentTimeMillis() - ((Long)lastAccess.get(tempKey)).longValue() > 20 * 60 * 1000L){
					ShpIndex tempIdx = ((ShpIndex)indexCache.remove(tempKey));
					tempIdx.close();
					// Removing through the key-set iterator drops the lastAccess entry without
					// breaking the iteration held under the lock.
					iter.remove();
					serviceLogger.info("CleanUp ShpFile RTreeMap...\r\nRTessMap:"+indexCache.keySet().toString()+"\r\nLastAccess:"+lastAccess.toString());
				}
			}
		}
	}

	/**
	 * When a .prm file exists, the request's projection becomes the target and the file's
	 * projection the source, and the box is reverse-transformed before the index query. Without
	 * one, trans stays null and the box is queried as given.
	 */
	@SneakyThrows
	private static void writeShpFeatures(HttpServletResponse response, String wktParam, File shpPath, String fn, Envelope bbox, ShpIndex shpIndex){
		DBaseReader dbr = null;
		ShpReader spr = null;
		RandomAccessFile rafDbf = null, rafShp = null, rafShx = null;
		WriteNet wn = null;
		// One 1 MiB direct buffer is reused for every record's WKB encoding.
		ExByteBuffer wkb = ExByteBuffer.allocateDirect(1024*1024);
		try {
			File prmFile = new File(shpPath, fn+".prm");
			GeoParam geoParam = null;
			GeoParam srcParam = null;
			GeoTrans trans = null;
			if(prmFile.exists()){
				geoParam = GeoParam.parseXML(wktParam);
				srcParam = parseParamFile(prmFile);
				trans = new GeoTrans();
				trans.setModel(srcParam, geoParam);
				trans.reverseTrans(bbox);
			}else{
				WebService.get().getServiceLogger().info("GeoParam File not Found......"+fn);
			}
			// The box is narrowed to float for the query; each hit is a Long array of two shape
			// values plus a dBase record position.
			LinkedList idList = shpIndex.query(new float[]{(float)bbox.minx, (float)bbox.miny, (float)bbox.maxx, (float)bbox.maxy});
			rafDbf = new RandomAccessFile(new File(shpPath, fn+".dbf").getAbsoluteFile(), "r");
			rafShp = new RandomAccessFile(new File(shpPath, fn+".shp").getAbsoluteFile(), "r");
			rafShx = new RandomAccessFile(new File(shpPath, fn+".shx").getAbsoluteFile(), "r");
			dbr = new DBaseReader(rafDbf.getChannel());
			spr = new ShpReader(rafShp.getChannel(), rafShx.getChannel());
			int geotype = ShpDataStore.geomType(spr.getShpHeader().getShpType());
			ArrayList list = getColumns(dbr);
			// Extra columns come after the dBase fields, so those fields keep indices 0 to n-1;
			// with 3 fields, _gid is at 3 and _geometry at 6.
			list.add(new XColumn("_gid", 24));
			list.add(new XColumn("_annox", 26));
			list.add(new XColumn("_annoy", 26));
			list.add(new XColumn("_geometry", 13));
			XColumn[] cols = (XColumn[])list.toArray(new XColumn[list.size()]);
			wn = new WriteNet(Channels.newChannel(response.getOutputStream()));
			wn.sendHeader("ShpFile", fn, geotype, 1, 1, cols);
			// _gid counts 0, 1, 2 in output order, not the record number in the file.
			long index = 0L;
			// The stream ends early when a null hit appears or the dBase reader has no record at
			// that position.
			while(!idList.isEmpty()) {
				Long[] t = (Long[])idList.removeFirst();
				if(t == null){
					break;
				}
				ShpShape shp = spr.readShape(t[0], t[1]);
				dbr.position(t[2]);
				if(!dbr.next()){
					break;
				}
				writeRecord(shp, dbr, wn, cols, wkb, trans, index++);
				wn.execute();
			}
			wn.close();
		} catch (Exception e) {
			throw new IOException(IOUtil.getStackTrace(e));
		} finally {
			if(wn != null){
				wn.close();
			}
			// Each close is guarded separately so one failure, or a reader never opened, does not
			// skip the others.
			try{dbr.close();}catch(Exception e){}
			try{spr.close();}catch(Exception e){}
			try{rafDbf.close();}catch(Exception e){}
			try{rafShp.close();}catch(Exception e){}
			try{rafShx.close();}catch(Exception e){}
		}
	}

	/**
	 * Fills one WriteNet row: the four added columns come from the converted geometry and counter,
	 * and the rest read dBase fields in order.
	 */
	private static void writeRecord(ShpShape shp, DBaseReader dbf, WriteNet wn, XColumn[] cols, ExByteBuffer buff, GeoTrans trans, long index){
		XGeometry g = SHP2GEOM.convert(shp, trans);
		Coordinate cd = g.getLabelLocate();
		int dbfCount = 0;
		for(int k = 0; k < cols.length; k++){
			String name = cols[k].getColName();
			if(name.equalsIgnoreCase("_gid")) {
				wn.setLong(k, index);
			} else if(name.equalsIgnoreCase("_annox")) {
				wn.setDouble(k, cd.x);
			} else if(name.equalsIgnoreCase("_annoy")){
				wn.setDouble(k, cd.y);
			} else if(name.equalsIgnoreCase("_geometry")){
				buff.clear();
				GEOM2WKB.convert(g, buff);
				buff.flip();
				byte[] bytes = new byte[buff.remaining()];
				buff.get(bytes);
				wn.setBytes(k, bytes);
			} else {
				// remaining columns map to the dbf fields in order
				switch(cols[k].getType()) {
				// Geometry-typed fields are filled with this record's WKB rather than read from
				// the dBase file.
				case 13:
				case 15:
					buff.clear();
					GEOM2WKB.convert(g, buff);
					buff.flip();
					byte[] bytes = new byte[buff.remaining()];
					buff.get(bytes);
					wn.setBytes(k, bytes);
					break;
				case 23:
				case 24:
					wn.setLong(k, dbf.getLong(dbfCount));
					break;
				case 25:
					wn.setFloat(k, dbf.getFloat(dbfCount));
					break;
				case 26:
					wn.setDouble(k, dbf.getDouble(dbfCount));
					break;
				case 27:
					wn.setString(k, dbf.getString(dbfCount));
					break;
				default:
					break;
				}
				dbfCount++;
			}
		}
	}

	/**
	 * One XColumn per dBase field, in header order, which writeRecord relies on when it counts
	 * fields.
	 */
	private static ArrayList getColumns(DBaseReader dbr) {
		ArrayList list = new ArrayList();
		Iterator iter = dbr.getHeader().getFields().iterator();
		while(iter.hasNext()){
			DBaseField field = (DBaseField)iter.next();
			list.add(ShpDataStore.getXColumn(field));
		}
		return list;
	}

	@SneakyThrows
	private static GeoParam parseParamFile(File prmFile){
		BufferedReader reader = null;
		try{
			reader = new BufferedReader(new FileReader(prmFile));
			return GeoParam.parseXML(reader.readLine());
		}catch(Exception e){
			throw new IOException(IOUtil.getStackTrace(e));
		}finally{
			IOUtil.close(reader);
		}
	}

	/**
	 * Closes every cached index under the same lock perform uses, then empties both maps.
	 */
	@Override
	public void destroy() {
		if(indexCache != null){
			synchronized(lastAccess){
				Iterator iter = indexCache.values().iterator();
				while(iter.hasNext()){
					((ShpIndex)iter.next()).close();
				}
			}
			indexCache.clear();
		}
		if(lastAccess != null){
			lastAccess.clear();
		}
	}
}
