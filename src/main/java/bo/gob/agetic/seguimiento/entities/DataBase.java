/*
 * Keeps a local SQLite copy of projects, their supervisions, modules, items, photos and metric
 * computations (computo_metrico), and offers insert-or-update, lookup, listing and delete methods
 * over them. Most save methods first look the row up by id through the matching get method, then
 * insert or update. Only proyecto has a primary key, so the other tables would accept duplicate
 * ids. Each data-access method takes its connection from getWritableDatabase when called.
 * newPicture, updatePictureIcon and removePicture close that connection afterwards, and the next
 * call reopens it. Most read methods catch and log exceptions and return an empty object or list
 * instead of throwing.
 */
package bo.gob.agetic.seguimiento.entities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import bo.gob.agetic.seguimiento.tools.ImageHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state of its own beyond what SQLiteOpenHelper keeps. Each method fetches the connection
 * from the helper when called rather than keeping one in a field.
 */
public class DataBase extends SQLiteOpenHelper {

    /**
     * File name of the database in the app's private database directory; changing it makes the app
     * start from a new, empty database.
     */
    private static final String DATABASE_NAME = "PROYUPRE2";
    /**
     * Schema version; raising it makes SQLiteOpenHelper call onUpgrade on the next open, which
     * drops every table together with its data.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * The null cursor factory makes queries return the platform's default cursor type.
     */
    public DataBase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    	
    	// SQLite does not enforce declared types such as nvarchar, geometry or date; it only
    	// derives a storage affinity from them. id_proyecto is the only primary key in the whole
    	// schema.
    	String sql_project = "CREATE TABLE proyecto (\n" +
    			 "id_proyecto integer NOT NULL PRIMARY KEY,\n" +
    			 "codigo nvarchar(50),\n" + 
    			 "tipo nvarchar(50) NOT NULL DEFAULT \"\",\n" +
			     "nombre nvarchar(255) NOT NULL,\n" +
    			 "nro_convenio nvarchar(50),\n" +
			     "coordenadas geometry,\n" +
			     "departamento nvarchar(100),\n" +
			     "provincia nvarchar(100),\n" +
			     "municipio nvarchar(100),\n" +
    			 "id_usuario integer NOT NULL,\n" +   
			     "_fecha_creacion date,\n" +
			     "_fecha_modificacion date)";
    	
    	// supervision has no key, so a single row per id_supervision depends on newSupervision
    	// checking before it inserts. estado defaults to ACTIVO, which getSupervisions filters on.
    	String sql_verification = "CREATE TABLE supervision (\n" + 
    			 "id_supervision integer,\n" +
    	         "fid_proyecto integer NOT NULL,\n" +  
			     "nro_supervision integer,\n" +
			     "fecha_inicio date,\n" +
			     "fecha_fin date,\n" +
                 "estado_supervision nvarchar(50) NOT NULL,\n" +
                 "estado nvarchar(10) NOT NULL DEFAULT 'ACTIVO',\n" +
			     "observacion nvarchar(255) default '_',\n" +
			     "_usuario_modificacion integer,\n" +
			     "_fecha_creacion date,\n" +
                 "_fecha_modificacion date)";
    	
    	// Photo rows are addressed mostly by codigo rather than id_foto. id_foto may stay null or
    	// below 1 until updatePictureId sets it, and eliminarFotosProyecto leaves such rows alone.
    	// Image bytes are stored inline in the imagen column.
    	String sql_picture =  "CREATE TABLE fotografia (\n" +
    	         "id_proyecto integer NOT NULL,\n" +
    	         "id_foto integer,\n" +
    	         "fid_item integer,\n" +
                 "fid_supervision integer,\n" + 
                 "tipo nvarchar(50),\n" +
                 "codigo nvarchar(255),\n" +
			     "nombre nvarchar(255) NOT NULL,\n" +
			     "imagen blob NOT NULL,\n" +
			     "coordenadas geometry,\n" +
			     "hash nvarchar(255) NOT NULL,\n" +
			     "estado nvarchar(255) NOT NULL,\n" +
			     "id_usuario integer NOT NULL,\n" +
                 "_fecha_creacion date,\n" +
                 "_fecha_modificacion date)";
    	
    	// modulos links to proyecto through fid_proyecto, and items links to modulos through
    	// fid_modulo; getItemsSupervision walks that chain from a supervision down to its item
    	// ids.
    	String sql_module =  "CREATE TABLE modulos (\n" +
                 "id_modulo integer,\n" +
                 "fid_proyecto integer NOT NULL,\n" +
                 "nombre nvarchar(255),\n" +
                 "estado nvarchar(10) NOT NULL DEFAULT 'ACTIVO',\n" +
                 "_usuario_modificacion integer,\n" +
                 "_fecha_creacion date,\n" +
                 "_fecha_modificacion date)";     
    	
    	// tiempo_ejecucion is read by getItem and getItems, but newItem never writes it.
    	String sql_items =  "CREATE TABLE items (\n" +
    			"id_item integer,\n" +
   	            "fid_modulo integer NOT NULL,\n" +
   	            "nro_item integer NOT NULL,\n" +
   	            "nombre nvarchar(255),\n" +
   	            "unidad_medida nvarchar(255),\n" +
   	            "cantidad integer,\n" +
   	            "precio_unitario float,\n" +
   	            "tiempo_ejecucion integer,\n" +
   	            "avance_total float,\n" +
   	            "especificaciones nvarchar(255),\n" +
   	            "analisis_precios nvarchar(255),\n" +
   	            "estado nvarchar(10) NOT NULL DEFAULT 'ACTIVO',\n" +
   	            "_usuario_modificacion integer,\n" +
   	            "_fecha_creacion date,\n" +
   	            "_fecha_modificacion date)";
    	
    	// Rows carry a local codigo next to id_computo_metrico. A row saved with id 0 is found by
    	// codigo until updateComputoMetricoByCode gives it an id. datos holds caller-supplied text
    	// stored as is.
    	String sql_computo_metrico = "CREATE TABLE computo_metrico (\n" +
			   "id_computo_metrico integer,\n" + 
			   "codigo nvarchar(255),\n" +
  	           "fid_item integer NOT NULL,\n" +
			   "fid_supervision integer NOT NULL,\n" +
  	           "estado nvarchar(10) NOT NULL DEFAULT 'ACTIVO',\n" +
			   "datos TEXT " + 
  	   ")";
    	
        // No foreign keys are declared, so SQLite does not depend on the order in which these
        // tables are created.
        db.execSQL(sql_project);
        db.execSQL(sql_verification);
        db.execSQL(sql_picture);
        db.execSQL(sql_module);
        db.execSQL(sql_items);
        db.execSQL(sql_computo_metrico);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every table is dropped whatever the old and new versions are, which discards all locally
        // stored data, including photos and computations. onCreate then rebuilds the empty schema.
        db.execSQL("DROP TABLE IF EXISTS proyecto");
        db.execSQL("DROP TABLE IF EXISTS supervision");
        db.execSQL("DROP TABLE IF EXISTS fotografia");
        db.execSQL("DROP TABLE IF EXISTS modulos");
        db.execSQL("DROP TABLE IF EXISTS items");
        db.execSQL("DROP TABLE IF EXISTS computo_metrico");
        onCreate(db);
    }
   
    /**
	 * Almacena un Item de Supervisión
	 * @param idProject
	 * @param supervision
	 */
	public void newSupervision(int idProject, Supervision supervision) {
		SQLiteDatabase db = getWritableDatabase();
		// The lookup is by id_supervision alone, across all projects. When no row matches,
		// getSupervision returns a new Supervision, so the insert branch relies on that object's
		// default id being at most zero.
		Supervision temp = getSupervision(supervision.id);
    	// Example: saving id 12 for project 3 while a row with id 12 exists under project 5 takes
    	// the update branch. Its WHERE also requires fid_proyecto 3, so no row changes and nothing
    	// is inserted.
    	if (temp.id <= 0) {
	    	try {
	    		Log.v("DB", "NEW "+supervision.id);
	            ContentValues values = new ContentValues();  
	            values.put("id_supervision", supervision.id);
	            values.put("fid_proyecto", idProject);
	            values.put("nro_supervision", supervision.number);
	            values.put("fecha_inicio", supervision.starts);
	            values.put("fecha_fin", supervision.ends);
	            values.put("estado", supervision.status1);
	            values.put("estado_supervision", supervision.status2);
	            db.insert("supervision", null, values);
	        } catch (Exception e) {
	            Log.e("DB", e.getMessage());
	        }
		} else {
			// Only the two status columns are refreshed; number and dates keep their first
			// inserted values. String.valueOf turns a null status into the text "null", which
			// satisfies the NOT NULL constraint on estado_supervision.
			String query = "UPDATE supervision SET " ;
            query += "estado = ?,"; 
            query += "estado_supervision = ? ";            
            query += "where id_supervision = '"+supervision.id+"' and fid_proyecto='"+idProject+"'";            		
    		Log.i("DB", query);
			db.execSQL(query, new Object[]{String.valueOf(supervision.status1), String.valueOf(supervision.status2)});
    	}
    }    
    
    /**
     * Returns the last matching row when several share the id. Returns a new Supervision when none
     * match or the query fails.
     */
    public Supervision getSupervision(int id) {
        Supervision item = new Supervision();        
        String query = "SELECT id_supervision, nro_supervision, fecha_inicio, fecha_fin, "+
        			   "estado, estado_supervision "+
			           "FROM supervision "+
			           "WHERE id_supervision = "+id;        
        SQLiteDatabase db = getWritableDatabase();
        try {
        	Cursor cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    item = new Supervision();
                    item.id = cursor.getInt(0);
                    item.number = cursor.getInt(1);
                    item.starts = cursor.getString(2);
                    item.ends = cursor.getString(3);
                    item.status1 = cursor.getString(4);
                    item.status2 = cursor.getString(5);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("DB", e.getMessage());
        }
        return item;
    }
    
    /**
     * Only ACTIVO supervisions in the two listed states are returned, highest nro_supervision
     * first, so index 0 is the latest; getProjects depends on that order. The quoted project id
     * still matches the integer column, because SQLite applies the column's integer affinity to
     * the text literal.
     */
    public List<Supervision> getSupervisions(int idProject) {
        List<Supervision> items = new ArrayList<Supervision>();
        String query = "SELECT id_supervision, nro_supervision, fecha_inicio, fecha_fin, "+
        			   "estado, estado_supervision "+
			           "FROM supervision " +
			           "WHERE fid_proyecto = '"+idProject+"' AND estado = 'ACTIVO' AND estado_supervision IN ('EN_SUPERVISOR', 'REGISTRO_PLANILLA_FDI') order by nro_supervision desc";
        SQLiteDatabase db = getWritableDatabase();
        try {
			Cursor cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    Supervision item = new Supervision();
                    item.id = cursor.getInt(0);
                    item.number = cursor.getInt(1);
                    item.starts = cursor.getString(2);
                    item.ends = cursor.getString(3);
                    item.status1 = cursor.getString(4);
                    item.status2 = cursor.getString(5);
                    items.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("DB", e.getMessage());
        }
        return items;
    }

    
    /**
	 * Borrar todos los Proyectos y sus supervisiones
	 */
	public void deleteProjects() {
		// Only proyecto and supervision are cleared. Modules, items, photos and metric
		// computations stay, still referring to the removed project ids.
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("DELETE FROM supervision");
		db.execSQL("DELETE FROM proyecto");
	}


    /**
	 * Borrar las Fotos del proyecto con id asignado que no están en la lista de ids
	 */
	public void eliminarFotosProyecto(int idProject,List<Integer> _ids) {
		// Rows without a positive id_foto are always kept. Example: for project 7 and ids [3, 5],
		// rows of project 7 with id_foto 3 or 5 stay, a row with id_foto 9 is deleted, and a row
		// with null id_foto stays.
		SQLiteDatabase db = getWritableDatabase();
		String query = "DELETE FROM fotografia WHERE id_proyecto = '"+idProject+"' AND NOT(id_foto IS NULL OR id_foto<1) AND id_foto NOT IN ("+TextUtils.join(",",_ids)+") ";
		db.execSQL(query);
	}

	/**
	 * Almacena un Proyecto
	 * @param project
	 */
	public void newProject(Project project) {
		SQLiteDatabase db = getWritableDatabase();
		// Same pattern as newSupervision, but the lookup is by the primary key. A returned id at
		// most zero means the project is not stored yet.
		Project temp = getProject(project.id);
    	if (temp.id <= 0) {
	    	try {
	    		Log.v("DB", "NEW "+project.id+" => "+project.code);
	            ContentValues values = new ContentValues();  
	            values.put("id_proyecto", project.id);
	            values.put("nombre", project.name);
	            values.put("codigo", project.code);
	            // id_usuario is written only on insert. A stored project keeps its first owner
	            // even if idUsuario later differs, and getProjects filters on that column.
	            values.put("id_usuario", project.idUsuario);   
	            values.put("coordenadas", project.position); 
	            values.put("departamento", project.department); 
	            values.put("provincia", project.province);
	            values.put("municipio", project.locality);
	            db.insert("proyecto", null, values);
	        } catch (Exception e) {
	            Log.e("DB", e.getMessage());
	        }
		} else {
			// The update rewrites six descriptive columns, and String.valueOf stores null fields
			// as the text "null". In the insert branch above, ContentValues stores a null as SQL
			// NULL instead.
			String query = "UPDATE proyecto SET " ;
            query += "codigo = ?,"; 
            query += "nombre = ?, ";
            query += "coordenadas = ?, ";
            query += "departamento = ?, ";
            query += "provincia = ?, ";
            query += "municipio = ? ";
            query += "where id_proyecto = '"+project.id+"'";            		
    		Log.i("DB", query);
			db.execSQL(query, new Object[]{String.valueOf(project.code), String.valueOf(project.name),
					String.valueOf(project.position), String.valueOf(project.department),
					String.valueOf(project.province), String.valueOf(project.locality)});
    	}
    }
        
    /**
     * id_proyecto is the primary key, so at most one row matches; with none, a new Project is
     * returned. Cursor indexes follow the SELECT column order: 0 is id, 1 is codigo, and so on.
     */
    public Project getProject(int id) {
        Project item = new Project();        
        String query = "SELECT id_proyecto, codigo, nombre, id_usuario, coordenadas, departamento,provincia,municipio "
			           + "FROM proyecto "
			           + "WHERE id_proyecto = "
			           + id;        
        SQLiteDatabase db = getWritableDatabase();
        try {
        	Cursor cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    item = new Project();
                    item.code = cursor.getString(1);
                    item.name = cursor.getString(2);
                    item.id = cursor.getInt(0);
                    item.idUsuario = cursor.getInt(3);
                    item.position = cursor.getString(4);
                    item.department = cursor.getString(5);
                    item.province = cursor.getString(6);
                    item.locality = cursor.getString(7);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("DB", e.getMessage());
        }
        return item;
    }    
    
    /**
     * Retorna la lista de proyectos del usuario que tienen una supervisión activa
     * @return lista de proyectos
     */
    public List<Project> getProjects(int idUser) {        
        List<Project> list = new ArrayList<Project>();
        // SQL filters only by owner. The supervision condition is checked in Java by calling
        // getSupervisions, which runs one extra query for each of the user's projects.
        String query =  "SELECT id_proyecto, codigo, nombre, id_usuario, coordenadas, departamento, provincia, municipio "
	  				  + " FROM proyecto WHERE id_usuario = '"+idUser+"'";        
        SQLiteDatabase db = getWritableDatabase();
        try {
			Cursor cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    Project item = new Project();
                    item.code = cursor.getString(1);
                    item.name = cursor.getString(2);
                    item.id = cursor.getInt(0);
                    item.idUsuario = cursor.getInt(3);  
                    item.position = cursor.getString(4);
                    item.department = cursor.getString(5);
                    item.province = cursor.getString(6);
                    item.locality = cursor.getString(7);
                    // A project is listed only when it has at least one ACTIVO supervision in
                    // EN_SUPERVISOR or REGISTRO_PLANILLA_FDI state. All other projects are skipped.
                    List<Supervision> listSup = getSupervisions(item.id);
                    if (listSup.size() > 0) {
                    	// The first supervision has the highest nro_supervision, so postfix gets
                    	// that number and status gets its estado_supervision. Example: active
                    	// supervisions 1, 2 and 4 give postfix 4. Setting status after add still
                    	// reaches the listed object, since the list holds the same reference.
                    	Supervision last = listSup.get(0);
                    	item.postfix = last.number;
                    	list.add(item);
                    	item.status = last.status2;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("DB", e.getMessage());
        }
        return list;
    }
    
    /**
	 * Almacena un Archivo Stream (Imagen u Otro)
	 * @param idusuario
	 * @param idproyecto
	 * @param picture
	 */
	public void newPicture(int idusuario, int idproyecto, Picture picture) {
		// This method closes the connection in finally. getWritableDatabase opens it again on the
		// next call, so later methods keep working.
		SQLiteDatabase db = getWritableDatabase();
    	try {
    		Log.v("DB", "NEW IMAGE "+picture.id+" => "+picture.code+": "+idproyecto+"-"+picture.id_supervision+"-"+picture.id_item);
            ContentValues values = new ContentValues();  
            // Every column is written on both paths, so an update through code_old replaces the
            // project, supervision, item, owner and image of the matched rows, not only the image.
            values.put("id_foto", picture.id);
            values.put("id_proyecto", idproyecto);
            values.put("fid_supervision", picture.id_supervision); 
            values.put("fid_item", picture.id_item);
            values.put("tipo", picture.type);
            values.put("id_usuario", idusuario);
            values.put("nombre", picture.name);
            values.put("codigo", picture.code);
            values.put("hash", picture.hash);
            values.put("coordenadas", picture.location);
            values.put("estado", picture.status);
            values.put("imagen", ImageHelper.BitmapToByte(picture.icon));  
            // A non-empty code_old updates every row whose codigo equals it, including changing
            // codigo to picture.code; if no row matches, nothing is written. An empty code_old
            // inserts a new row. code_old must not be null.
            if (!picture.code_old.equals("")) {
            	String whereClause = "codigo=?";                        
				String whereArgs[] = new String[]{picture.code_old};
				Log.v("DB", "ACTUALIZANDO "+whereClause);
            	db.update("fotografia", values, whereClause, whereArgs);
            } else
            	db.insert("fotografia", null, values);
            
        } catch (Exception e) {
            Log.e("DB", e.getMessage());
        } finally {
            db.close();
        }  
    }

	/**
	 * Almacena un Archivo Stream (Imagen u Otro)
	 * @param idusuario
	 * @param code
     * @param nuevaPicture
	 */
	public void updatePictureIcon(int idusuario, String code, Picture nuevaPicture) {
		// Unlike newPicture, only owner, state and image bytes are written. Matched rows keep
		// their name, code, hash, project, supervision and item.
		SQLiteDatabase db = getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("id_usuario", idusuario);
			values.put("estado", nuevaPicture.status);
			values.put("imagen", ImageHelper.BitmapToByte(nuevaPicture.icon));
			// Same code_old rule as newPicture: rows are selected by exact codigo.
			if (!nuevaPicture.code_old.equals("")) {
				String whereClause = "codigo=?";
				String whereArgs[] = new String[]{nuevaPicture.code_old};
				Log.v("DB", "ACTUALIZANDO "+whereClause);
				db.update("fotografia", values, whereClause, whereArgs);
			} else
				db.insert("fotografia", null, values);

		} catch (Exception e) {
			Log.e("DB", e.getMessage());
		} finally {
			db.close();
		}
	}

	/**
	 * Eliminar fotos de un item en una supervisión
	 * @param item
	 * @param fid_supervision
	 */
	public void deletePicturesByItem(int item, int fid_supervision) {
		// Removes the photos of one item within one supervision, in any project.
		SQLiteDatabase db = getWritableDatabase();
		String query = "DELETE FROM fotografia WHERE fid_item = '"+item+"' and fid_supervision = '"+fid_supervision+"' ";
		db.execSQL(query);
	}

	/**
	 * Eliminar las fotos del proyecto y supervisión cuyo código coincide con el patrón
	 * @param pattern
	 */
	public void updatePictureById(int idusuario,int idproyecto, String pattern,Picture nuevaPicture) {
		// Despite its name, this method deletes. It removes photos of the given project and of
		// nuevaPicture's supervision whose codigo matches pattern under LIKE, where % and _ are
		// wildcards and ASCII letters match regardless of case.
		SQLiteDatabase db = getWritableDatabase();
		String query = "DELETE FROM fotografia WHERE id_proyecto ='"+idproyecto+"' and fid_supervision = '"+nuevaPicture.id_supervision+"' and codigo like ? ";
		Log.v("SQL", query);
		db.execSQL(query, new Object[]{String.valueOf(pattern)});
	}

	/**
	 * Actualizar ID de imaegn de supervisor
	 * @param pattern
	 */
	public void updatePictureId(String pattern, int idfoto) {
		// Sets the same id_foto on every photo, in every project, whose codigo matches pattern
		// under LIKE. A pattern containing % can therefore give several rows one id.
		SQLiteDatabase db = getWritableDatabase();
		String query = "UPDATE fotografia SET id_foto = '"+idfoto+"' WHERE codigo like ? ";
		db.execSQL(query, new Object[]{String.valueOf(pattern)});
	}


	/**
	 * Actualizar estado de imaegn de supervisor
	 * @param pattern
	 */
	public void updatePicture(String pattern, String estado) {
		// Sets estado on every photo whose codigo matches pattern under LIKE, across all projects
		// and supervisions.
		SQLiteDatabase db = getWritableDatabase();
		String query = "UPDATE fotografia SET estado = ? WHERE codigo like ? ";
		db.execSQL(query, new Object[]{String.valueOf(estado), String.valueOf(pattern)});
	}

	/**
	 * Actualizar Supervisión de imaegn de supervisor
	 * @param pattern
	 */
	public void setPictureSupervision(String pattern, int idproyecto, int idsupervision) {
		// Moves every photo whose codigo matches pattern to the given project and supervision.
		// With a pattern free of wildcards, only photos with that exact code (ignoring ASCII case)
		// move.
		SQLiteDatabase db = getWritableDatabase();
		String query = "UPDATE fotografia SET id_proyecto = '"+idproyecto+"', fid_supervision = '"+idsupervision+"' WHERE codigo like ? ";
		db.execSQL(query, new Object[]{String.valueOf(pattern)});
	}
    
    /**
     * Eliminar una foto asociada al proyecto
     * @param codigo
     */
    public void removePicture(String codigo) {
    	// LIKE rather than equality means a codigo containing % or _ deletes every photo it
    	// matches. The connection is then closed, as in newPicture.
    	SQLiteDatabase db = getWritableDatabase();
		db.execSQL("DELETE FROM fotografia WHERE codigo like ?", new Object[]{String.valueOf(codigo)});
		
		db.close();		
    }
    
    /**
     * Obtener la foto con el código dado
     * @param code
     * @return
     */
    public Picture getPicture(String code) {
		Picture item = new Picture();        
		// Matches codigo exactly, unlike most other photo methods here, which use LIKE. When
		// several rows share the code, the loop leaves the last row's values; with none, the new
		// Picture is returned unchanged.
		String query = "SELECT codigo,nombre,imagen, coordenadas, hash, fid_supervision, tipo, estado, id_foto, fid_item FROM fotografia WHERE codigo = ?";
		SQLiteDatabase db = getWritableDatabase();
        try {
			Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(code)});
			if (cursor.moveToFirst()) {
		        do {
		        	item.code = cursor.getString(0);
					item.name = cursor.getString(1);
					item.icon = ImageHelper.ByteToBitmap(cursor.getBlob(2));
					item.location = cursor.getString(3);
					item.hash = cursor.getString(4);
					item.id_supervision = cursor.getInt(5);
					item.type = cursor.getString(6);
					item.status = cursor.getString(7);
					item.id = cursor.getInt(8);
					item.id_item = cursor.getInt(9);
		        } while (cursor.moveToNext());
			}
        } catch (Exception e) {
			Log.e("DB", e.getMessage());
        }
		return item;
	}
	
	/**
	 * La búsqueda puede encontrar multiples fotos cuyo código comienza con el patrón
	 */
	public List<Picture> getPicturesByCode(int idsupervision, int idItem,String pattern) {        
		List<Picture> list = new ArrayList<Picture>();        
		// Rows must belong to the supervision and item and have a codigo starting with pattern.
		// Example: pattern F12 is bound as F12%, which matches F12, F12-1 and F120. A pattern that
		// itself contains % or _ widens the match further.
		String query = "SELECT codigo,nombre,imagen, coordenadas, hash, fid_supervision, tipo, estado, id_foto, fid_item FROM fotografia WHERE fid_supervision = '"+idsupervision+"' and fid_item = '"+idItem+"' and codigo like ?";
		
        Log.i("SQL", query);
        SQLiteDatabase db = getWritableDatabase();        
        try {
			Cursor cursor = db.rawQuery(query, new String[]{pattern+"%"});
			if (cursor.moveToFirst()) {
		        do {
		        	Picture item = new Picture();
		        	item.code = cursor.getString(0);
					item.name = cursor.getString(1);
					item.icon = ImageHelper.ByteToBitmap(cursor.getBlob(2));
					item.location = cursor.getString(3);
					item.hash = cursor.getString(4);
					item.id_supervision = cursor.getInt(5);
					item.type = cursor.getString(6);
					item.status = cursor.getString(7);
					item.id = cursor.getInt(8);
					item.id_item = cursor.getInt(9);
					list.add(item);
		        } while (cursor.moveToNext());
			}
			cursor.close();
        } catch (Exception e) {
			Log.e("DB", e.getMessage());
        }
		return list;
	}
    
    /**
     * Obtener todas las imagenes asociadas a un proyecto, supervisión e item
     * @param idproyecto
     * @param idsupervision
     * @param iditem
     * @return
     */
    public List<Picture> getPictures(int idproyecto,int idsupervision, int iditem) {        
        List<Picture> list = new ArrayList<Picture>();        
        // All three ids must match exactly. Photos come back with decoded images in the order
        // SQLite yields them, since there is no ORDER BY.
        String query = "SELECT codigo,nombre,imagen, coordenadas, hash,  fid_supervision, tipo, estado, id_foto,fid_item FROM fotografia " + 
        		"WHERE id_proyecto = '"+idproyecto+"' AND fid_supervision = '"+idsupervision+"' AND fid_item = '"+iditem+"' ";

        Log.v("SQL", query);
        SQLiteDatabase db = getWritableDatabase();        
        try {
			Cursor cursor = db.rawQuery(query, null);
			if (cursor.moveToFirst()) {
		        do {
		        	Picture item = new Picture();
		        	item.code = cursor.getString(0);
					item.name = cursor.getString(1);
					item.icon = ImageHelper.ByteToBitmap(cursor.getBlob(2));
					item.location = cursor.getString(3);
					item.hash = cursor.getString(4);
					item.id_supervision = cursor.getInt(5);
					item.type = cursor.getString(6);
					item.status = cursor.getString(7);
					item.id = cursor.getInt(8);
					item.id_item = cursor.getInt(9);
					list.add(item);
		        } while (cursor.moveToNext());
			}
        } catch (Exception e) {
			Log.e("DB", e.getMessage());
        }
        return list;
    }
        
    /* MODULOS ********************************************************************************/    
    public void newModule(Module module, int idProyecto) {
		SQLiteDatabase db = getWritableDatabase();
		// The lookup is by id_modulo alone. The not-found test relies on a new Module having an id
		// at most zero.
		Module temp = getModule(module.id);
		if (temp.id <= 0) {
			try {
				Log.v("DB", "NEW MODULE"+module.id+" => "+module.name);
				ContentValues values = new ContentValues();
				values.put("id_modulo", module.id);
				values.put("nombre", module.name);
				values.put("estado", module.status);
				values.put("fid_proyecto", idProyecto);
				db.insert("modulos", null, values);
			} catch (Exception e) {
				Log.e("DB", e.getMessage());
			}
		} else {
			// Only estado changes on update. Name and fid_proyecto keep their first values, so
			// this method cannot move a module to another project.
			String query = "UPDATE modulos SET " ;
			query += "estado = ?";
			query += " where id_modulo = '"+module.id+"'";
			Log.i("DB", query);
			db.execSQL(query, new Object[]{String.valueOf(module.status)});
		}
	}
    

    /**
     * Returns the last row with that id, or a new Module if none.
     */
    public Module getModule(int id) {
		Module item = new Module();        
		String query = "SELECT id_modulo, nombre, estado FROM modulos "+
					   "WHERE id_modulo = "+id;        
		SQLiteDatabase db = getWritableDatabase();
		try {
			Cursor cursor = db.rawQuery(query, null);
			if (cursor.moveToFirst()) {
		        do {
		        	item = new Module();
		        	item.id = cursor.getInt(0);
		        	item.name = cursor.getString(1);
		        	item.status = cursor.getString(2);
		        } while (cursor.moveToNext());
		    }
		} catch (Exception e) {
		    Log.e("DB", e.getMessage());
		}
		return item;
	}

	/**
	 * Returns every module of the project whatever its estado, inactive ones included.
	 */
	public List<Module> getModules(int idProyecto) {
		List<Module> list = new ArrayList<Module>();
		String query = "SELECT id_modulo, nombre, estado " +
					   " FROM modulos WHERE fid_proyecto = '"+idProyecto+"'";
		SQLiteDatabase db = getWritableDatabase();
		try {
			Cursor cursor = db.rawQuery(query, null);
			if (cursor.moveToFirst()) {
		        do {
		        	Module item = new Module();
		        	item.id = cursor.getInt(0);
		        	item.name = cursor.getString(1);
		        	item.status = cursor.getString(2);
		        	list.add(item);
		        } while (cursor.moveToNext());
		    }
		} catch (Exception e) {
		    Log.e("DB", e.getMessage());
		}
		return list;
	}

    /* ITEMS ********************************************************************************/     
    public void newItem(Items item, int idModulo) {
		SQLiteDatabase db = getWritableDatabase();
		// Unlike newSupervision and newModule, both branches below write every column. An update
		// therefore fully refreshes the item, including moving it to idModulo.
		Items temp = getItem(item.id);
		try {
			Log.v("DB", "NEW ITEM "+item.id+" => "+item.name);
			ContentValues values = new ContentValues();
			values.put("id_item", item.id);
			values.put("nro_item", item.nro_item);
			values.put("nombre", item.name);
			values.put("unidad_medida", item.measurement);
			values.put("cantidad", item.quantity);
			values.put("precio_unitario", item.unit_price);
			values.put("avance_total", item.total_advancement);
			values.put("analisis_precios", item.pricing_analysis);
			values.put("especificaciones", item.specifications);
			values.put("estado", item.status);
			values.put("fid_modulo", idModulo);
			// The id is concatenated into the where clause, so whereArgs is empty. The update
			// matches every row with that id_item, whichever module it was in.
			if (temp.id > 0) {
				String whereClause = "id_item='"+item.id+"'";
				String whereArgs[] = new String[]{};
				Log.v("DB", "ACTUALIZANDO "+whereClause);
				db.update("items", values, whereClause, whereArgs);
			} else
				db.insert("items", null, values);
		} catch (Exception e) {
			Log.e("DB", e.getMessage());
		}
	}

	/**
	 * total_advancement is read with getInt from a float column, so the fraction is dropped: a
	 * stored 45.7 comes back as 45. unit_price uses getDouble and keeps its decimals.
	 */
	public Items getItem(int id) {
		Items item = new Items();        
		String query = "SELECT id_item, nombre, estado, cantidad, unidad_medida, precio_unitario, tiempo_ejecucion,"+
					   " avance_total, especificaciones, analisis_precios, nro_item"+
					   "   FROM items "+
					   "WHERE id_item = "+id;        
		SQLiteDatabase db = getWritableDatabase();
		try {
			Cursor cursor = db.rawQuery(query, null);
			if (cursor.moveToFirst()) {
		        do {
		        	item = new Items();
		        	item.id = cursor.getInt(0);
		        	item.name = cursor.getString(1);
		        	item.status = cursor.getString(2);
		        	item.quantity = cursor.getInt(3);
		        	item.measurement = cursor.getString(4);
		        	item.unit_price = cursor.getDouble(5);
		        	item.time_execution = cursor.getInt(6);
		        	item.total_advancement = cursor.getInt(7);
		        	item.specifications = cursor.getString(8);
		        	item.pricing_analysis = cursor.getString(9);
		        	item.nro_item = cursor.getInt(10);
		        } while (cursor.moveToNext());
		    }
		} catch (Exception e) {
		    Log.e("DB", e.getMessage());
		}
		return item;
	}

	/**
	 * Same column mapping as getItem, applied to all items of one module in any estado.
	 */
	public List<Items> getItems(int idModulo) {
		List<Items> list = new ArrayList<Items>();
		String query = "SELECT id_item, nombre, estado, cantidad, unidad_medida, precio_unitario, tiempo_ejecucion, "+
					   "avance_total, especificaciones, analisis_precios, nro_item "+
					   " FROM items WHERE fid_modulo = '"+idModulo+"'";
		SQLiteDatabase db = getWritableDatabase();
		try {
			Cursor cursor = db.rawQuery(query, null);
			if (cursor.moveToFirst()) {
		        do {
		        	Items item = new Items();
		        	item.id = cursor.getInt(0);
		        	item.name = cursor.getString(1);
		        	item.status = cursor.getString(2);
		        	item.quantity = cursor.getInt(3);
		        	item.measurement = cursor.getString(4);
		        	item.unit_price = cursor.getDouble(5);
		        	item.time_execution = cursor.getInt(6);
		        	item.total_advancement = cursor.getInt(7);
		        	item.specifications = cursor.getString(8);
		        	item.pricing_analysis = cursor.getString(9);
		        	item.nro_item = cursor.getInt(10);
		        	list.add(item);
		        } while (cursor.moveToNext());
		    }
		    cursor.close();
		} catch (Exception e) {
		    Log.e("DB", e.getMessage());
		}
		return list;
	}
    
    /**
	 * Borrar items de un módulo
	 */
	public void deleteItems(int idModulo) {
		// Removes all items of one module. Photos and metric computations that refer to those
		// items stay.
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("DELETE FROM items WHERE fid_modulo = '"+idModulo+"'");
	}

	public void newComputoMetrico(int idSupervision, int idItem, int idComputoMetrico, String codigo, String status, String dato) {
		SQLiteDatabase db = getWritableDatabase();
		// Once any row is found, getComputoMetrico fills Data3 with the decimal text of fid_item,
		// which is never empty. An unchanged Data3 therefore signals that no row exists. The
		// lookup uses the id when it is nonzero, otherwise codigo.
		Data temp = getComputoMetrico(idComputoMetrico,codigo);
		try {
			Log.v("DB", "NEW ITEM "+codigo+" => "+idComputoMetrico);
            Log.v("DATOS", dato);
			ContentValues values = new ContentValues();
			values.put("id_computo_metrico", idComputoMetrico);
			values.put("fid_item", idItem);
			values.put("fid_supervision", idSupervision);
			values.put("datos", dato);
			values.put("codigo", codigo);
			values.put("estado", status);
			// Ya existe: se actualiza por id o, sin id, por código
			if (!temp.Data3.equals("")) {
				String whereClause = "id_computo_metrico='"+idComputoMetrico+"'";
				String whereArgs[] = new String[]{};
                // With id 0, the row is located by the codigo the lookup returned. Example: id 0
                // and codigo C-7 find the row through LIKE C-7, then update where codigo equals
                // that row's stored codigo. With id 15, the update targets id_computo_metrico 15
                // and may rewrite codigo too.
                if (idComputoMetrico == 0) {
                    whereClause = "codigo=?";
                    whereArgs = new String[]{String.valueOf(temp.Data2)};
                }
				Log.v("DB", "ACTUALIZANDO "+whereClause);
				db.update("computo_metrico", values, whereClause, whereArgs);
			} else
				db.insert("computo_metrico", null, values);
		} catch (Exception e) {
			Log.e("DB", e.getMessage());
		}
	}
    
    public void updateComputoMetricoByCode(String code, int idComputoMetrico){
        SQLiteDatabase db = getWritableDatabase();
        // Gives every row whose codigo matches code under LIKE the id idComputoMetrico. From then
        // on, getComputoMetrico with that id finds the row by id instead of by code.
        String query = "UPDATE computo_metrico SET id_computo_metrico = '"+idComputoMetrico+"' WHERE codigo like ?";	
        db.execSQL(query, new Object[]{String.valueOf(code)});
    }

	public Data getComputoMetrico(int id, String code) {
		Data computoMetrico = new Data();
        // Id 0 together with an empty code leaves nothing to look for, so an empty Data is
        // returned without a query. A nonzero id wins and code is ignored; only id 0 falls back to
        // a LIKE search on code.
        if (code.equals("") && id == 0) 
            return computoMetrico;
		String query = "SELECT id_computo_metrico, codigo, fid_item, fid_supervision, datos, estado FROM computo_metrico "+
					   "WHERE id_computo_metrico = '"+id+"' ";
		String[] args = null;
        if (id == 0) {
            query = "SELECT id_computo_metrico,codigo, fid_item, fid_supervision, datos, estado FROM computo_metrico "+
                       "WHERE codigo like ? ";
            args = new String[]{code};
        }
		SQLiteDatabase db = getWritableDatabase();
		try {
			Cursor cursor = db.rawQuery(query, args);
			if (cursor.moveToFirst()) {
		        do {
		        	// The three id columns are turned into text through "" + getInt. When several
		        	// rows match, the loop keeps the last one.
		        	computoMetrico.Data1 = ""+cursor.getInt(0);
		        	computoMetrico.Data2 = cursor.getString(1);
		        	computoMetrico.Data3 = ""+cursor.getInt(2);
		        	computoMetrico.Data4 = ""+cursor.getInt(3);
		        	computoMetrico.Data5 = cursor.getString(4);
		        	computoMetrico.Data6 = cursor.getString(5);
                    Log.v("RECUPERADO", computoMetrico.Data1+" <==> "+computoMetrico.Data2);
		        } while (cursor.moveToNext());
		    }
		} catch (Exception e) {
		    Log.e("DB", e.getMessage());
		}
		return computoMetrico;
	}

	/**
	 * Rows whose estado is ELIMINADO are left out. Type is set to Item on each returned entry.
	 */
	public List<Data> getComputosMetricos(int idSupervision, int idItem) {
		List<Data> list = new ArrayList<Data>();
		String query = "SELECT id_computo_metrico,codigo, fid_item, fid_supervision, datos, estado FROM computo_metrico "+				   
					   "WHERE fid_item = '"+idItem+"' and fid_supervision ='"+idSupervision+"' and estado != 'ELIMINADO' ";
		Log.v("SQL", query);
		SQLiteDatabase db = getWritableDatabase();
		try {
			Cursor cursor = db.rawQuery(query, null);
			if (cursor.moveToFirst()) {
		        do {
		        	Data item = new Data();
		        	item.Data1 = ""+cursor.getInt(0);
		        	item.Data2 = cursor.getString(1);
		        	item.Data3 = ""+cursor.getInt(2);
		        	item.Data4 = ""+cursor.getInt(3);
		        	item.Data5 = cursor.getString(4);
		        	item.Data6 = cursor.getString(5);
                    item.Type = "Item";
		        	list.add(item);
		        } while (cursor.moveToNext());
		    }
		} catch (Exception e) {
		    Log.e("DB", e.getMessage());
		}
		return list;
	}

    /**
     * Returns only ELIMINADO rows with a positive id, leaving out deleted rows whose id is still
     * 0. LIKE makes the state match regardless of ASCII case.
     */
    public List<Data> getDeletedComputosMetricos(int idSupervision, int idItem) {
        List<Data> list = new ArrayList<Data>();
        String query = "SELECT id_computo_metrico,codigo, fid_item, fid_supervision, datos, estado FROM computo_metrico "+                       
                       "WHERE fid_item = '"+idItem+"' and fid_supervision ='"+idSupervision+"' and estado like 'ELIMINADO' and id_computo_metrico > 0 ";
        Log.v("SQL", query);
        SQLiteDatabase db = getWritableDatabase();
        try {
            Cursor cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    Data item = new Data();
                    item.Data1 = ""+cursor.getInt(0);
                    item.Data2 = cursor.getString(1);
                    item.Data3 = ""+cursor.getInt(2);
                    item.Data4 = ""+cursor.getInt(3);
                    item.Data5 = cursor.getString(4);
                    item.Data6 = cursor.getString(5);
                    item.Type = "Item";
                    list.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("DB", e.getMessage());
        }
        return list;
    }

    /**
     * *************************************************************************
     * ******************************************************* GETDATA INFORMES
     */
    public List<Integer> getItemsSupervision(int idSupervision) {
        // If the supervision is not found, idProject stays 0, and the result holds items of
        // modules stored with fid_proyecto 0, if any. Items of every module are included whatever
        // their estado.
        List<Integer> list = new ArrayList<Integer>();
        // Collects the ids of every item in every module of the supervision's project, module by
        // module, in query order.
        int idProject = 0;
        // This lookup binds the id as a query argument, and it is not wrapped in a try, so a query
        // failure propagates to the caller.
        Cursor cursor = getWritableDatabase().rawQuery("SELECT fid_proyecto FROM supervision WHERE id_supervision = ?", new String[]{String.valueOf(idSupervision)});
        if (cursor.moveToFirst()) idProject = cursor.getInt(0);
        cursor.close();
        List<Module> modulos = getModules(idProject);
        for (int i = 0; i < modulos.size(); i++) {
            int idModule = modulos.get(i).id;
            List<Items> items = getItems(idModule);
            for (int j = 0; j < items.size(); j++) {
                list.add(items.get(j).id);
            }
        }
        return list;
    }

    /**********************************************************************************
	 * *******************************************************  GETDATA ENVIO
	 */
    public List<Data> getComputosMetricosSupervision(int idSupervision) {
        // Returns every computation of the supervision across all items, in any estado, ELIMINADO
        // included.
        List<Data> list = new ArrayList<Data>();
        String query = "SELECT id_computo_metrico,codigo, fid_item, fid_supervision, datos, estado FROM computo_metrico "+
                       "WHERE fid_supervision ='"+idSupervision+"' ";
        Log.v("SQL", query);
        SQLiteDatabase db = getWritableDatabase();
        try {
            Cursor cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    Data item = new Data();
                    item.Data1 = ""+cursor.getInt(0);
                    item.Data2 = cursor.getString(1);
                    item.Data3 = ""+cursor.getInt(2);
                    item.Data4 = ""+cursor.getInt(3);
                    item.Data5 = cursor.getString(4);
                    item.Data6 = cursor.getString(5);
                    item.Type = "Item";
                    list.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("DB", e.getMessage());
        }
        return list;
    }
    
}
