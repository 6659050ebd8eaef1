/*
 * Shows a list of Picture records as cards and wires each card's buttons to local database
 * changes, background upload and download services, image sharing, and camera or gallery capture.
 * onBindViewHolder fills a row, then decides which buttons show from the picture's status, the
 * picture's own id_supervision, and the adapter-wide id_supervision and id_item fields. One
 * DataBase instance, created by each view holder constructor, sits in the shared db field used by
 * every row's handlers. When id_item is positive, tapping an icon stores item_selected and offers
 * gallery or camera; results return to the hosting Activity under PICK_IMAGE or CAMERA_IMAGE, and
 * the camera file path is left in photoFile and mCurrentPhotoPath.
 */
package bo.gob.agetic.seguimiento.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import bo.gob.agetic.seguimiento.App;
import bo.gob.agetic.seguimiento.R;
import bo.gob.agetic.seguimiento.entities.DataBase;
import bo.gob.agetic.seguimiento.entities.Picture;
import bo.gob.agetic.seguimiento.services.Servicio;
import bo.gob.agetic.seguimiento.services.Servidor;
import bo.gob.agetic.seguimiento.services.SessionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

public class RVPictureAdapter extends RecyclerView.Adapter<RVPictureAdapter.PictureViewHolder> {

	/**
	 * Context ids set by the caller; 0 means no context, which hides the copy button
	 * (id_supervision) and disables icon taps (id_item).
	 */
	public int id_proyecto = 0;
	public int id_supervision = 0;
	public int id_item = 0;
	/**
	 * Request codes passed to startActivityForResult, so the Activity can tell gallery results
	 * from camera results.
	 */
	public int PICK_IMAGE = 100;
	public int CAMERA_IMAGE = 101;
	/**
	 * Row whose icon was last tapped; createImageFile reads it to name the camera file.
	 */
	public int item_selected = 0;
	public String imageFileName = "";
	public String mCurrentPhotoPath;
	/**
	 * Assigned in PictureViewHolder's constructor, so it is set before any row is bound and any
	 * click handler can run.
	 */
	DataBase db;
	public File photoFile = null;

	/**
	 * The constructor keeps the caller's list reference, so changes made here are seen by the
	 * caller and the reverse.
	 */
	public List<Picture> pictures;

	public RVPictureAdapter(List<Picture> p) {
		this.pictures = p;
	}

	/**
	 * Replaces the contents in place rather than swapping the reference, keeping the list shared
	 * with the caller; the full refresh redraws every row.
	 */
	public void newList(List<Picture> l) {
		pictures.clear();
		pictures.addAll(l);
		notifyItemRangeChanged(0, pictures.size());
		notifyDataSetChanged();
	}

	/**
	 * New pictures are always appended, so the inserted position is the last index.
	 */
	public void insertItem(Picture i) {
		pictures.add(i);
		notifyItemInserted(pictures.size()-1);
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return pictures.size();
	}

	@Override
	public PictureViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.picture_row, viewGroup, false);
		PictureViewHolder pvh = new PictureViewHolder(v);
		return pvh;
	}

	@Override
	public void onBindViewHolder(PictureViewHolder projectViewHolder, final int position) {

		final Picture item = pictures.get(position);

		// Hidden first because a recycled holder may still show the download button from a row
		// bound earlier.
		projectViewHolder._download.setVisibility(View.GONE);
		projectViewHolder._status.setText(pictures.get(position).status);
		projectViewHolder._name.setText(pictures.get(position).name);
		projectViewHolder._code.setText(pictures.get(position).code);
		projectViewHolder._icon.setImageBitmap(pictures.get(position).icon);

		projectViewHolder._share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// First tries the external cache with a file Uri; any exception falls through to a
				// second try through the internal cache and a FileProvider content Uri.
				Bitmap b = pictures.get(position).icon;
				try {
					// The file is named after the picture code, so sharing the same picture again
					// overwrites the earlier copy; quality 100 keeps the JPEG at maximum quality.
					File file = new File(App.getContext().getExternalCacheDir(), pictures.get(position).code + ".jpg");
					FileOutputStream fOut = new FileOutputStream(file);
					b.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
					fOut.flush();
					fOut.close();
					// World-readable so the receiving app can open the file through a plain file
					// Uri, which grants no permission of its own.
					file.setReadable(true, false);
					final Intent intent = new Intent(Intent.ACTION_SEND);
					// NEW_TASK is required on the chooser because startActivity is called on
					// App.getContext() rather than on an Activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
					intent.setType("image/jpeg");
					App.getContext().startActivity(Intent.createChooser(intent, "Compartir").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				} catch (Exception e) {
					Log.v("FILE","NO SE PUDO COMPARTIR");
					try {
						// mkdirs creates the images folder on first use and does nothing if it
						// already exists.
						File file = new File(App.getContext().getCacheDir(), "images");
						file.mkdirs();
						FileOutputStream fOut = new FileOutputStream(file + "/" + pictures.get(position).code + ".jpg");
						b.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
						fOut.close();
					} catch (IOException e2) {
						Log.v("FILE",e2.getMessage());
					}
					// The Uri is built even when the inner write failed, so the share may point at
					// a stale or missing file.
					File file = new File(App.getContext().getCacheDir(), "images");
					File newFile = new File(file, pictures.get(position).code + ".jpg");
					Uri contentUri = FileProvider.getUriForFile(App.getContext(), "bo.gob.agetic.seguimiento.upre.fileprovider", newFile);

					if (contentUri != null) {
						Intent shareIntent = new Intent();
						shareIntent.setAction(Intent.ACTION_SEND);
						shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app
						shareIntent.setDataAndType(contentUri, App.getContext().getContentResolver().getType(contentUri));
						shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
						shareIntent.setType("image/jpeg");
						App.getContext().startActivity(Intent.createChooser(shareIntent, "Compartir").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					}
				}
			}
		});

		projectViewHolder._copy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Links the picture to the current project and supervision in the database, then
				// drops it from this list, since it no longer belongs in the unassigned view.
				db.setPictureSupervision(item.code, id_proyecto,id_supervision);
				pictures.remove(position);
				notifyItemRemoved(position);
				notifyDataSetChanged();
			}
		});

		projectViewHolder._trash.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(v.getContext());
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.section_confirmation);

				Button btn_aceptar = (Button) dialog.findViewById(R.id.btn_aceptar);
				Button btn_cancelar = (Button) dialog.findViewById(R.id.btn_cancelar);
				TextView description = (TextView) dialog.findViewById(R.id.description);
				TextView message = (TextView) dialog.findViewById(R.id.mensaje);
				message.setText(App.getContext().getResources().getString(R.string.dialog_alert_delete_picture));

				// Pictures attached to a supervision are only detached (ids reset to 0 below),
				// while unattached ones are deleted from the database.
				if (item.id_supervision > 0)
					description.setText("Enviar a la galería de fotos!");
				else
					description.setText("!! Eliminar de la galería de fotos !!");


				btn_cancelar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				btn_aceptar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (item.id_supervision > 0)
							db.setPictureSupervision(item.code, 0,0);
						else
							db.removePicture(item.code);
						pictures.remove(position);
						notifyItemRemoved(position);
						notifyDataSetChanged();
						dialog.dismiss();
					}
				});

				dialog.show();
			}
		});

		projectViewHolder._upload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When offline, only an alert shows and nothing is queued.
				if (!Servidor.conexionDisponible()) {
					final Dialog dialog = new Dialog(v.getContext());
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.section_alert);

					Button btn_aceptar = (Button) dialog.findViewById(R.id.btn_aceptar);
					TextView description = (TextView) dialog.findViewById(R.id.description);
					TextView message = (TextView) dialog.findViewById(R.id.message);
					description.setText(App.getContext().getResources().getString(R.string.dialog_alert_title));
					message.setText(App.getContext().getResources().getString(R.string.no_internet_connection));

					btn_aceptar.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();
				} else {
					// Status is set locally to uploading; this adapter changes nothing after the
					// service starts.
					projectViewHolder._trash.setVisibility(View.GONE);
					projectViewHolder._upload.setVisibility(View.GONE);
					projectViewHolder._status.setText("SUBIENDO...");
					projectViewHolder._status.setVisibility(View.VISIBLE);
					Snackbar.make(v, "ENVIANDO FOTOGRAFIA AL SERVIDOR... ...", Snackbar.LENGTH_LONG).show();
					SessionManager sm = new SessionManager(v.getContext());
					// The upload runs in the service, identified by the picture code and the
					// session token stored under "token".
					Servicio.startActionUpload(v.getContext(), item.code, sm.getString("token"));
				}
			}
		});

		// The name text is overwritten with status and id, then hidden right away.
		projectViewHolder._name.setText(item.status + ": " + String.valueOf(item.id));
		projectViewHolder._name.setVisibility(View.GONE);
		projectViewHolder._trash.setVisibility(View.VISIBLE);
		// Icon taps start capture only in item mode, where deleting is also hidden; because
		// id_item is adapter-wide, every row is treated the same.
		if (id_item > 0) {
			projectViewHolder._icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					item_selected = position;
					showPictureDialog(v);
				}
			});
			projectViewHolder._trash.setVisibility(View.GONE);
		}
		// Share, copy and upload start hidden, and each check below turns them back on, so the
		// order of these checks decides the final state.
		projectViewHolder._share.setVisibility(View.GONE);
		projectViewHolder._copy.setVisibility(View.GONE);
		projectViewHolder._upload.setVisibility(View.GONE);

		// Upload only for pictures attached to a supervision; copy only for unattached pictures
		// shown while the adapter has a supervision context.
		if (item.id_supervision > 0){
			projectViewHolder._upload.setVisibility(View.VISIBLE);
		}
		else{
			if (id_supervision > 0) {
				projectViewHolder._copy.setVisibility(View.VISIBLE);
			}
		}

		projectViewHolder._status.setVisibility(View.GONE);
		//Si el estado es no haber tomado foto, no se necesita el campo _status
		if (pictures.get(position).status.equals("EMPTY")) {
			projectViewHolder._status.setVisibility(View.GONE);
		}

		// Uploaded or server-only pictures cannot be deleted or re-uploaded. For example, status
		// "SUBIDO" with id_supervision 3 turns upload on above, off here, and shows the status
		// text.
		if (pictures.get(position).status.equals("SUBIDO") || pictures.get(position).status.equals("EN SERVIDOR")) {
			projectViewHolder._trash.setVisibility(View.GONE);
			projectViewHolder._upload.setVisibility(View.GONE);
			projectViewHolder._status.setVisibility(View.VISIBLE);
		}

		if (pictures.get(position).status.equals("ACTIVO")) {
			if (id_proyecto > 0) {
			}
		}

		// Download appears only for server-only pictures that have a positive server id.
		if (pictures.get(position).status.equals("EN SERVIDOR") && item.id > 0) {
			projectViewHolder._download.setVisibility(View.VISIBLE);
			projectViewHolder._download.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!Servidor.conexionDisponible()) {
						final Dialog dialog = new Dialog(v.getContext());
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(R.layout.section_alert);

						Button btn_aceptar = (Button) dialog.findViewById(R.id.btn_aceptar);
						TextView description = (TextView) dialog.findViewById(R.id.description);
						TextView message = (TextView) dialog.findViewById(R.id.message);
						description.setText(App.getContext().getResources().getString(R.string.dialog_alert_title));
						message.setText(App.getContext().getResources().getString(R.string.no_internet_connection));

						btn_aceptar.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						dialog.show();
					} else {
						projectViewHolder._trash.setVisibility(View.GONE);
						projectViewHolder._upload.setVisibility(View.GONE);
						projectViewHolder._status.setText("DESCARGANDO...");
						projectViewHolder._status.setVisibility(View.VISIBLE);
						Snackbar.make(v, "DESCARGANDO FOTOGRAFIA DEL SERVIDOR... ...", Snackbar.LENGTH_LONG).show();
						SessionManager sm = new SessionManager(v.getContext());
						Servicio.startActionDownloadPicture(v.getContext(), item.code, sm.getString("token"));
					}
				}
			});
		}

		// EMPTY rows hide status with INVISIBLE, which keeps its layout space, unlike GONE.
		if (pictures.get(position).status.equals("EMPTY")) {
			projectViewHolder._trash.setVisibility(View.GONE);
			projectViewHolder._status.setVisibility(View.INVISIBLE);
		}
		else {
			// Share shows for every status except EMPTY and, after the next check, EN SERVIDOR,
			// since those have no local image worth sending.
			projectViewHolder._share.setVisibility(View.VISIBLE);
		}

		if (pictures.get(position).status.equals("EN SERVIDOR")) {
			projectViewHolder._share.setVisibility(View.GONE);
		}

	}

	public class PictureViewHolder extends RecyclerView.ViewHolder {
		CardView cv;
		TextView _name;
		TextView _code;
		ImageView _icon;
		ImageButton _trash;
		ImageButton _upload;
		ImageButton _download;
		ImageButton _copy;
		ImageButton _share;
		TextView _status;

		PictureViewHolder(View i) {
			super(i);

			// Each new holder replaces the adapter's shared db instance; all rows then use the
			// latest one.
			db = new DataBase(i.getContext());

			cv = (CardView) i.findViewById(R.id.cv);
			_name = (TextView) i.findViewById(R.id.project_name);
			_code = (TextView) i.findViewById(R.id.project_code);
			_icon = (ImageView) i.findViewById(R.id.project_icon);
			_trash = (ImageButton) i.findViewById(R.id.btnTrash);
			_upload = (ImageButton) i.findViewById(R.id.btnUpload);
			_download = (ImageButton) i.findViewById(R.id.btnDownload);
			_copy = (ImageButton) i.findViewById(R.id.btnAdd);
			_share = (ImageButton) i.findViewById(R.id.btnShare);
			_status = (TextView) i.findViewById(R.id.txtStatus);
		}
	}


	/**
	 * Item index 0 opens the gallery and index 1 the camera; other indices are ignored.
	 */
	private void showPictureDialog(final View v) {
		AlertDialog.Builder pictureDialog = new AlertDialog.Builder(v.getContext());
		pictureDialog.setTitle("Seleccionar Acción...");
		String[] pictureDialogItems = {
				"Seleccionar de la Galería",
				"Tomar Foto"};
		pictureDialog.setItems(pictureDialogItems,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
								choosePhotoFromGallary(v);
								break;
							case 1:
								takePhotoFromCamera(v);
								break;
						}
					}
				});
		pictureDialog.show();
	}

	/**
	 * The view's context must be an Activity or the cast throws; the chosen image is delivered to
	 * that Activity's onActivityResult, not to this adapter.
	 */
	public void choosePhotoFromGallary(View v) {
		Intent gallery = new Intent();
		gallery.setType("image/*");
		gallery.setAction(Intent.ACTION_GET_CONTENT);
		((Activity) v.getContext()).startActivityForResult(gallery, PICK_IMAGE);
	}

	/**
	 * If creating the file or building the Uri throws, the error is only logged and the camera is
	 * not started.
	 */
	private void takePhotoFromCamera(View v) {

		Intent intent = new Intent();
		intent.setAction("android.media.action.IMAGE_CAPTURE");

		try {
			photoFile = createImageFile();
			Log.i("Foto", photoFile.getAbsolutePath());
			if (photoFile != null) {
				// The camera app writes the full-size image straight into photoFile through this
				// content Uri.
				Uri photoURI = FileProvider.getUriForFile(v.getContext(), "bo.gob.agetic.seguimiento.fileprovider", photoFile);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
				((Activity) v.getContext()).startActivityForResult(intent, CAMERA_IMAGE);
			}
		} catch (Exception e) {
			Log.v("ERROR", e.getMessage());
		}

	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
	}

	private File createImageFile() throws IOException {

		// The prefix is the selected picture's code up to its first underscore plus a random UUID;
		// e.g. code "P12_0003" gives "P12_" followed by the UUID, and a code without an underscore
		// is used whole.
		imageFileName = pictures.get(item_selected).code.split("_")[0]+"_"+ UUID.randomUUID().toString();

		// File.createTempFile adds random characters between prefix and ".jpg"; if this directory
		// is null, it falls back to the system temp directory.
		File storageDir = App.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(
				imageFileName,  /* prefix */
				".jpg",         /* suffix */
				storageDir      /* directory */
		);
		// The path is kept in a field so it is still available after the camera returns.
		mCurrentPhotoPath = image.getAbsolutePath();
		return image;
	}
}
