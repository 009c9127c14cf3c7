/*
 * Lets a user report a disruption (early, delayed, canceled and so on) for a nearby stop and line,
 * and posts it to the community disruption service. Each resume waits for a location fix, asks a
 * coordinate request for up to five nearby stops, and then requests departures for those stops one
 * at a time. Each finished request starts the next one, while incoming departures fill a per-stop
 * line list keyed by the stop name without platform. When the queue is empty, a stop and line are
 * preselected (taken from global values if both exist), and the pickers offer the collected stops
 * and lines. Submitting validates the selection, builds stop, line and note references and POSTs
 * them; failures show a retry dialog, or a toast before leaving the screen.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.social.SocialUtils;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.NaturalOrderUtil;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.content.DepartureHelper;
import com.ixvatro.efa.http.coord.CoordRequest;
import com.ixvatro.efa.http.departure.DepartureRequest;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.CreateReportResponse;
import com.ixvatro.efa.social.disruptions.data.Reference;
import com.ixvatro.efa.social.disruptions.messages.CreateReportMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is the listener for its own departure helper and for the departure HTTP callbacks;
 * these callbacks share the stops, departureStops and stopToLines collections, which the pickers
 * and the submit handler then read.
 */
public class CreateDisruptionReportFragment extends MdvFragment implements IHttpListener, LiveUpdateListener, DepartureHelper.DepartureListener{

	private static final String STATE_CREATE_REPORT="Disruptions.CreateReport";
	private View rootView;

	private ProgressDialog progressDialog;
	
	private ActionBarController actionBar;
	private Button locationButton;
	private Button disruptionTypeButton;
	private Button submitButton;
	private Button lineButton;
	private Button cancelButton;
	private EditText noteTextField;
	
	/**
	 * True only between starting the report POST and either of its callbacks; the submit handler
	 * ignores taps while it is set, so at most one report is sent at a time.
	 */
	protected boolean isRequestRunning;
	
	/**
	 * Maps localized disruption labels back to the type keys sent to the server. initLayout fills
	 * it with four entries, and submit looks up the type button's current text here, so a label
	 * outside those four gives a null type.
	 */
	private final HashMap<String, String> disruptionTextToType=new HashMap<String, String>();

	/**
	 * Both selections are set only through setSelectedLine and setSelectedLocation, which also
	 * update the button texts; both must be non-null for a submit to get past validation.
	 */
	private Line selectedLine=null;
	private Odv selectedLocation=null;
	
	//for every stop there can be a ArrayList of lines
	private final ArrayList<Odv> stops = new ArrayList<Odv>();
	/**
	 * Keyed by stop name without platform, so all platforms of one stop share a list; each list
	 * holds at most one Line per name-and-destination pair.
	 */
	private final HashMap<String, ArrayList<Line>> stopToLines = new HashMap<String, ArrayList<Line>>();
	/**
	 * Reset to false at the start of each lookup and set true only when the coordinate request
	 * finds no stops; while false, cancelling the progress dialog leaves the screen.
	 */
	private boolean readyForSubmitting;
	/**
	 * Queue of nearby stops still waiting for a departure request; requestNextDeparturePoint takes
	 * from its front and moves each stop into stops, and the chain ends when it is empty.
	 */
	private final ArrayList<Odv> departureStops = new ArrayList<Odv>();
	private CoordRequest coordRequest;
	private DepartureHelper departureHelper;
	
	public CreateDisruptionReportFragment(MdvFragment.AppFragmentController appFragmentController) {
		super(appFragmentController);
		sectionTag="createDisruptionReportFragment";
	}
	
	
	/**
	 * Starts one lookup round: clears readiness, shows a cancelable spinner and waits for a
	 * location fix. A fix leads to determineNearbyStops, and missing coordinates lead to the GPS
	 * dialog. It runs on every onResume and from each retry button.
	 */
	protected void getPossibleEntriesInSurroundings() {
		readyForSubmitting=false;
    	progressDialog=ProgressDialog.show(this.getContext(),"",I18n.get("PleaseWait"),true,true,new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				//when dismiss gets pressed inside the progress dialog
				if(!readyForSubmitting)
					finish();
			}
    	});
    	// The 30000L argument is passed along with the listener; onUpdatesStopped reports TIMEOUT
    	// as one of its possible errors.
    	GlobalDataManager.getInstance().startLocationListeners(new GlobalDataManager.CurrentOdvListener(){
			@Override
			public void onNewCurrentOdv(Odv current) {
				//coordinates of current location become known
				stopToLines.clear();
				stops.clear();

				//fetch stops via efas coordinate request
				determineNearbyStops(current);

				// Removing the listener after the first fix means one round works from one
				// position, and later updates don't restart the stop search.
				GlobalDataManager.getInstance().removeLocationListener(this);
			}

			@Override
			public void onUpdatesStopped(GlobalDataManager.CurrentOdvListener.LocationErrors error) {
				try{
					// The dialog is dismissed on a timeout and before the GPS dialog. The surrounding
					// catch ignores failures, for example a dialog that is no longer attached.
					if(error==GlobalDataManager.CurrentOdvListener.LocationErrors.TIMEOUT || !GlobalDataManager.getInstance().getCurrentOdv().hasValidCoordinates())
						progressDialog.dismiss();
				}catch(Exception ex){

				}
				// Separate from the dismiss above: only a position without valid coordinates leads
				// to the GPS dialog, not a timeout that still left usable coordinates.
				if(!GlobalDataManager.getInstance().getCurrentOdv().hasValidCoordinates()){
					//no usable location available
					handleMissingGPS();
				}
			}
    	},30000L);
	}
	
	
	
	/*
	 * Fetch stops which are near to the current location
	 */
	protected void determineNearbyStops(final Odv odv) {
		// Empties the queue so stops from an earlier round are not requested again.
		departureStops.clear();
		// Results arrive through the live listener set below, which fills departureStops;
		// onResponseReceived then decides on that queue whether to start the departure chain.
		coordRequest = new CoordRequest(odv, 1000, new IHttpListener() {
			@Override
			public void onAborted(HttpRequest request) {	
				CreateDisruptionReportFragment.this.onAborted(request);
			}
			
			@Override
			public void onResponseReceived(HttpRequest request) {
				//now iterate the stops and get departures
				if(departureStops.size()>0){
					// Starts the chain with ten departures for the first queued stop;
					// onDepartureRequestFinished then pulls the next stop until the queue is
					// empty.
					requestNextDeparturePoint(10, false);
				}
				else{
					// No stops were found, so no departure chain starts: the spinner ends and the
					// retry dialog is shown, as when the lookup fails.
					readyForSubmitting=true;
					// The fragment's onAborted dismisses the spinner and shows the retry dialog.
					CreateDisruptionReportFragment.this.onAborted(request);
				}
			}
			
			@Override
			public void onContentUpdate(HttpRequest request) {
				//at the moment = no live data
			}
		}, getActivity().getApplicationContext());
		coordRequest.addFilter("STOP");//just to get stops, not addresses or points of interest
		coordRequest.setMaxObjectNum(5);//at most 5 stops
		coordRequest.setLiveListener(new LiveUpdateListener() {
			@Override
			public void onContentUpdate(Object source, Object newContent) {
				// Only results typed as any-stop or stop are queued; other ODV types are dropped
				// even if they get past the filter.
				if(newContent instanceof Odv && (((Odv)newContent).getType().equals(Odv.TYPE_ODV_ANY_STOP) || ((Odv)newContent).getType().equals(Odv.TYPE_ODV_STOP))) {
					departureStops.add((Odv)newContent);		
				}				
			}
		});
		coordRequest.start();
	}

	/**
	 * Pops the head of the queue, appends it to stops and asks the departure helper for it; an
	 * empty queue does nothing. onNewDeparture files incoming departures under the last element of
	 * stops, which at that point is this stop.
	 */
	protected void requestNextDeparturePoint(int numberOfDepartures, boolean allowAssignedStops) {
		if(departureStops.size()>0){
			final Odv odv=departureStops.get(0);
			departureStops.remove(0);
			stops.add(odv);

			//departure or arrival, depending on the user's global choice
			boolean isArrival=false;
			// Arrival mode is on only when the config doesn't suppress the choice and the global
			// "DepartureOrArrivalTime" equals "arr"; null or any other value means departures.
			if(!AppConfig.getInstance().Departures_SuppressDepArrChoice){
				String depOrArr=(String)GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
				if(depOrArr!=null && depOrArr.equals("arr")){
					isArrival=true;
				}
				else{
					isArrival=false;
				}
			}

			//start request 
			if(allowAssignedStops){
				// The window starts at now minus 3*60*1000 = 180000 ms, so departures from the
				// last three minutes are included. Every call in this file passes false, so the
				// variant without assigned stops is the one used.
				departureHelper.requestDeparturesWithoutProxFootwalk(odv, DateTimeHelper.now()-3*60*1000, isArrival, numberOfDepartures);
			}
			else{
				departureHelper.requestDeparturesWithoutAssignedStops(odv, DateTimeHelper.now()-3*60*1000, isArrival, numberOfDepartures);
			}
		}		
	}
	
	/**
	 * Leaves the screen through the activity's back handling rather than by removing the fragment
	 * directly.
	 */
	private void finish() {
		getActivity().onBackPressed();
	}

	//provides a alert dialog which allows to retry when no usable stop or line data is available
	protected void handleMissingData(){
		   // Posted to the UI thread so request callbacks can call it. OK reruns the whole lookup
		   // through getPossibleEntriesInSurroundings, Cancel leaves, and an exception while
		   // building the dialog also leaves.
		   getActivity().runOnUiThread(new Runnable() {

			 @Override
			 public void run() {
			  //the fragment may have been detached in the meantime
			  if(isAdded()){
			   try {
				    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				    builder.setMessage(I18n.get("Error_CommunityDisruptions.DataNotAvailable"));
				    // Not cancelable, so the user has to pick retry or leave.
				    builder.setCancelable(false);
				    builder.setPositiveButton(I18n.get("Ok"), new DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface dialog, int id) {
				    		//retry 
				    		getPossibleEntriesInSurroundings();
			    		}
				    });
				    builder.setNegativeButton(I18n.get("Cancel"), new DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface dialog, int id) {
				    		finish();
			    		}
				    });
				    builder.show();
			   }
			   catch (Exception e) {
				   finish();
			   }
			  }
			 }
		   });
	}

	//provides a alert dialog which allows to retry when the GPS data couldn't read from location service provider
	private void handleMissingGPS(){
	   // Same pattern as handleMissingData with an extra Settings button; nothing is shown when
	   // the fragment has no activity.
	   if(getActivity()!=null){
		   getActivity().runOnUiThread(new Runnable() {
			 @Override
			 public void run() {
			  //the fragment may have been detached in the meantime
			  if(isAdded()){
			   try {
				    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				    builder.setMessage(I18n.get("Error_CommunityDisruptions.GPSNotAvailable"));
				    builder.setCancelable(false);
				    builder.setPositiveButton(I18n.get("Retry"), new DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface dialog, int id) {
				    		//retry GPS
				    		getPossibleEntriesInSurroundings();
			    		}
				    });
				    builder.setNeutralButton(I18n.get("Settings"), new DialogInterface.OnClickListener()
				    {
				        public void onClick(DialogInterface dialog, int id)
				        {
				        	//Open Settings->Location where the gps can maybe activated...
				            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				            // On returning from the settings screen, onResume runs again and calls
				            // getPossibleEntriesInSurroundings, which starts a new lookup.
				            startActivity(intent);
				          }
				    });
				    builder.setNegativeButton(I18n.get("Cancel"), new DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface dialog, int id) {
				    		finish();
			    		}
				    });
				    builder.show();
			   }
			   catch (Exception e) {
				  finish();
			   }
			  }
			 }
		   });
	   }
	}

	/**
	 * Returns true when anything a report needs is absent: a location with name, ID and valid
	 * coordinates, and a line with name, destination and a MOT from 0 to 96 inclusive (for example
	 * 96 passes, 97 or -1 fails). It reads the fields, and the submit handler passes those same
	 * fields as arguments.
	 */
	protected boolean isDataMissingOrInValid(Odv currentOdv, Line selectedLine){
		if(this.selectedLocation==null || this.selectedLine==null 
				|| this.selectedLocation.getNameWithoutPlatform()==null ||this.selectedLocation.getNameWithoutPlatform().length()==0 
				|| this.selectedLocation.getID()==null || this.selectedLocation.getID().length()==0
				|| this.selectedLocation.hasValidCoordinates()==false){
			return true;
		}
		else if(this.selectedLine.getName()==null || this.selectedLine.getName().length()==0
				|| this.selectedLine.getMotType()<0 || this.selectedLine.getMotType()>96
				|| this.selectedLine.getDestination()==null || this.selectedLine.getDestination().length()==0
			){
			return true;
		}
		return false;
	}

	/**
	 * Ends the spinner, ignoring a dialog that is already gone, then offers the retry dialog; it
	 * serves both a failed coordinate request and the no-stops case.
	 */
	@Override
	public void onAborted(HttpRequest request) {
		try{
			progressDialog.dismiss();
		}catch(Exception ex){}
		handleMissingData();
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
		//at the moment = no live data
	}

	/**
	 * Live departures add their stop to stops when no stop with the same name without platform is
	 * present, and add a line under that name. Unlike onNewDeparture, it copies only name, MOT and
	 * destination.
	 */
	@Override
	public void onContentUpdate(Object source, Object newContent) {
		if(newContent instanceof Departure){
			Departure dep=(Departure)newContent;

			//check if this stop already exists in the list
			boolean containsStop=false;
			for(Odv stop:stops){
				if(stop.getNameWithoutPlatform().equals(dep.getDeparturePoint().getNameWithoutPlatform())){
					containsStop=true;
					break;
				}
			}
			if(!containsStop){
				stops.add(dep.getDeparturePoint());
			}

			//check if we already saved this line per stop
			ArrayList<Line> lines=stopToLines.get(dep.getDeparturePoint().getNameWithoutPlatform());
			if(lines==null){
				lines=new ArrayList<Line>();
				stopToLines.put(dep.getDeparturePoint().getNameWithoutPlatform(), lines);
			}
			boolean containsLine=false;
			for(Line line:lines){
				if(line.getName().equals(dep.getLineName()) && line.getDestination().equals(dep.getTowardsText())){
					containsLine=true;
					break;
				}
			}
			// Only departures that have both name and destination are stored, which keeps the
			// getName and getDestination values compared in the loop above non-null for lines
			// added here.
			if(!containsLine && dep.getLineName()!=null && dep.getTowardsText()!=null){
				Line line=new Line();
				line.setName(dep.getLineName());
				line.setMotType(dep.getMot());
				line.setDestination(dep.getTowardsText());
				lines.add(line);
			}

		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_create_disruption_report, null,false);
		
		// initLayout looks up views in rootView, so it has to run after inflation.
		initLayout();
		
		return rootView;
	}

	/**
	 * Any menu item, including up navigation, leaves the screen; returning false lets normal menu
	 * processing continue.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		getActivity().onBackPressed();
		return false;
	}
	
	@Override
	protected void initLayout(){
		super.initLayout();
	
		this.disruptionTextToType.put(I18n.get("CommunityDisruptions.EARLY"), "EARLY");
		this.disruptionTextToType.put(I18n.get("CommunityDisruptions.SLIGHTLY_DELAYED"), "SLIGHTLY_DELAYED");
		this.disruptionTextToType.put(I18n.get("CommunityDisruptions.HEAVILY_DELAYED"), "HEAVILY_DELAYED");
		this.disruptionTextToType.put(I18n.get("CommunityDisruptions.CANCELED"), "CANCELED");
		
		
		// When a community departures base URL is configured, the helper gets a new EFA config
		// that has that URL as its departure request base.
		this.departureHelper=new DepartureHelper(getContext(), this);
		if(AppConfig.getInstance().MobileCommunity_Departures_BaseUrl!=null){
    		AppConfig.EfaConfig e=AppConfig.getInstance().new EfaConfig();
    		e.DepartureRequest_BaseUrl=AppConfig.getInstance().MobileCommunity_Departures_BaseUrl;
    		departureHelper.setEfaConfig(e);
    	}
		
		this.locationButton=rootView.findViewById(R.id.create_disruption_location_button);
		this.lineButton=rootView.findViewById(R.id.create_disruption_line_button);
		this.disruptionTypeButton=rootView.findViewById(R.id.create_disruption_disruption_type_button);
		this.noteTextField=rootView.findViewById(R.id.create_disruption_note_textfield);
		// The note field is shown only with the FREETEXT permit; submit checks the permit again
		// before reading the field.
		if(SocialUtils.isAllowedTo(SocialUtils.Permit.FREETEXT, ProfileManager.getInstance().getMobileCommunityPermits())){
			noteTextField.setVisibility(View.VISIBLE);
		}
		else{
			noteTextField.setVisibility(View.GONE);
		}
		this.submitButton=rootView.findViewById(R.id.create_disruption_submit_button);
		this.submitButton.setText(I18n.get("Ok"));
		this.submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isRequestRunning){
					String disruptionTypeLabel = disruptionTypeButton.getText().toString();
					String reportType = disruptionTextToType.get(disruptionTypeLabel);
					// An invalid selection shows the retry dialog, whose OK restarts the location
					// lookup rather than just closing.
					if(isDataMissingOrInValid(selectedLocation,selectedLine)){
						handleMissingData();
					}
					else{
						try {

							showProgressDialog();

							JSONObject data=new JSONObject();
							data.put("Name", selectedLocation.getNameWithoutPlatform());
							data.put("ID", selectedLocation.getID());
							// Coordinates are joined as "x:y::"; for example, X 10 and Y 20 give
							// "10:20::".
							data.put("Coords", selectedLocation.getCoordX()+":"+selectedLocation.getCoordY()+"::");
							// Each reference pairs a type label ("Stop", "Line" or "Note") with
							// its data as a JSON string.
							Reference stop=new Reference("Stop", data.toString().replaceAll("\"", "\\\""));

							data=new JSONObject();
							data.put("Name", selectedLine.getName());
							data.put("MOT", selectedLine.getMotType());
							data.put("ID", selectedLine.getEfaLineID());
							data.put("Towards", selectedLine.getDestination());
							Reference line=new Reference("Line", data.toString().replaceAll("\"", "\\\""));

							String noteString=null;
							// The note is read only with the permit, and an empty note adds no
							// reference, so refList holds two or three entries.
							if(SocialUtils.isAllowedTo(SocialUtils.Permit.FREETEXT, ProfileManager.getInstance().getMobileCommunityPermits())){
								noteString=noteTextField.getText().toString();
							}
							Reference note=null;
							if(noteString!=null && noteString.length()>0){
								data=new JSONObject();
								data.put("Note", noteString);
								note=new Reference("Note", data.toString().replaceAll("\"", "\\\""));
							}

							String userId = ProfileManager.getInstance().getMobileCommunityID();
							String url=AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl+"/createReport/";
							
							final List<Reference> refList = new ArrayList<Reference>();
							refList.add(stop);
							refList.add(line);
							if(note != null){
								refList.add(note);
							}

							JSONObject json=CreateReportMessage.createJson(reportType, refList, userId,true);
							// Set only after the message is built, just before sending; both POST
							// callbacks clear it again.
							isRequestRunning=true;

							HttpPostRequest.request(url, json.toString().getBytes(), null, new IHttpListener() {
								@Override
								public void onResponseReceived(HttpRequest request) {
									isRequestRunning=false;
									try {
										CreateReportResponse response = CreateReportMessage.parseResponse(request.getInputStream());
										// Error code 14 removes the stored community ID and then
										// still takes the failure path below, since it is not 0.
										if(response.getErrorCode() ==14 ){
											//remove existing id
											ProfileManager.getInstance().removeMobileCommunityID();
										}
										if(response.getErrorCode() ==0 ){
											// On success the notes are refreshed before the toast
											// and before the screen closes.
											GlobalDataManager.getInstance().refreshNotes();
											getActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													//the fragment may have been detached in the meantime
													if(isAdded()){
														hideProgressDialog();
														Toast.makeText(getContext(), I18n.get("CommunityDisruptions.ReportCreated"), Toast.LENGTH_SHORT).show();
														CreateDisruptionReportFragment.this.finish();
													}
												}
											});
										}
										else{
											onFailedCreateReport();
										}
									} catch (IOException e) {
										e.printStackTrace();
										onFailedCreateReport();
									}
								}
								@Override
								public void onContentUpdate(HttpRequest request) {
								}
								// An aborted POST ends the same way as a failed report: a long
								// toast, and the screen is left.
								@Override
								public void onAborted(HttpRequest request) {
									isRequestRunning=false;
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											//the fragment may have been detached in the meantime
											if(isAdded()){
												hideProgressDialog();
												Toast.makeText(getContext(), I18n.get("CommunityDisruptions.ReportCreatedFailed"), Toast.LENGTH_LONG).show();
												CreateDisruptionReportFragment.this.finish();
											}
										}
									});
								}
							});
						} catch (JSONException e) {
							// A JSONException is only logged; isRequestRunning is still false at
							// that point, so another tap can try again.
							e.printStackTrace();
						}
					}	
				}
			}
		});
		this.cancelButton=rootView.findViewById(R.id.create_disruption_cancel_button);
		this.cancelButton.setText(I18n.get("Cancel"));
		this.cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CreateDisruptionReportFragment.this.finish();
			}
		});
	}
	
	/**
	 * Shared failure path for a non-zero server error and an unreadable response: hides the
	 * progress, shows a long toast and leaves the screen.
	 */
	protected void onFailedCreateReport(){
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				//the fragment may have been detached in the meantime
				if(isAdded()){
					hideProgressDialog();
					Toast.makeText(getContext(), I18n.get("CommunityDisruptions.ReportCreatedFailed"), Toast.LENGTH_LONG).show();
					CreateDisruptionReportFragment.this.finish();
				}
			}
		});
	}
	
	/**
	 * Drops the globally passed line and stop, so a later resume or finished lookup does not
	 * preselect them again unless they are set anew.
	 */
	@Override
	public void onPause(){
		super.onPause();
		GlobalDataManager.getInstance().removeGlobalValue("SelectedLine");
		GlobalDataManager.getInstance().removeGlobalValue("SelectedOdv");
	}

	/**
	 * Same end-of-chain logic as onDepartureRequestFinished, for a DepartureRequest reported
	 * through the HTTP listener. A non-zero return code also shows the retry dialog, whether or
	 * not the chain continues.
	 */
	@Override
	public void onResponseReceived(HttpRequest request) {
		if(request instanceof DepartureRequest){
			//now iterate the stops and get departures
			if(departureStops.size()==0){
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						//the fragment may have been detached in the meantime
						if(isAdded()){
							// Global values take priority only when both are present. Otherwise
							// the first stop and its first line are preselected, and an empty stop
							// list leads to the retry dialog.
							Line line=(Line)GlobalDataManager.getInstance().getGlobalValue("SelectedLine");
							Odv location=(Odv)GlobalDataManager.getInstance().getGlobalValue("SelectedOdv");
							if(line!=null && location!=null){
								setSelectedLine(line);
								setSelectedLocation(location);
							}
							else{
								if(stops.size()>0){
									setSelectedLocation(stops.get(0));
									ArrayList<Line> lines=stopToLines.get(stops.get(0).getNameWithoutPlatform());
									if(lines != null && lines.size()>0){
										setSelectedLine(lines.get(0));
									}
								}
								else{
									handleMissingData();
								}
							}
							// The spinner closes only here, once the queue is empty, so the form
							// becomes usable after all nearby stops were asked.
							progressDialog.dismiss();
						}
					}
				});	
			}
			else{
				requestNextDeparturePoint(10, false);
			}
			if(request.getReturnCode()!=0){
				handleMissingData();
			}
		}
	}

	/**
	 * Reapplies any globally passed selection, wires the three pickers, resets the type and then
	 * starts a new lookup round, so every resume repeats the location and departure search.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Line line=(Line)GlobalDataManager.getInstance().getGlobalValue("SelectedLine");
		Odv location=(Odv)GlobalDataManager.getInstance().getGlobalValue("SelectedOdv");
		if(line!=null){
			setSelectedLine(line);
		}
		lineButton.setClickable(true);
		lineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(selectedLocation!=null){
					// Lines are looked up by the selected stop's name without platform, the same
					// key the departure callbacks use.
					final ArrayList<Line> lines = stopToLines.get(selectedLocation.getNameWithoutPlatform());
					if(lines != null && lines.size()>0){

						// Sorts the stored list in place by "name destination" in natural order,
						// so the dialog index maps straight to lines.get(item).
						Collections.sort(lines,new Comparator<Line>(){
							@Override
							public int compare(Line object1, Line object2) {
								return NaturalOrderUtil.compare((object1.getName()+" "+object1.getDestination()),(object2.getName()+" "+object2.getDestination()));
							}
						});
						
						CharSequence[] items=new CharSequence[lines.size()];
						for(int i=0; i<lines.size(); i++){
							items[i]=lines.get(i).getName()+" "+lines.get(i).getDestination();
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						builder.setTitle(I18n.get("Disruptions.What?"));
						builder.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								setSelectedLine(lines.get(item));
							}
						});

						AlertDialog alert = builder.create();
						alert.show();
					}
				}
			}
		});
		
		if(location!=null){
			setSelectedLocation(location);
		}
		locationButton.setClickable(true);
		locationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(stops!=null && stops.size()>0){				
					
					// Stops are sorted in place by name so the dialog indices match stops. The
					// chosen stop's first line is found under the displayed name, which is also
					// its stopToLines key.
					Collections.sort(stops,new Comparator<Odv>(){
						@Override
						public int compare(Odv object1, Odv object2) {
							return NaturalOrderUtil.compare(object1.getNameWithoutPlatform(),object2.getNameWithoutPlatform());
						}
					});
					
					final CharSequence[] items=new CharSequence[stops.size()];
					for(int i=0; i<stops.size(); i++){
						items[i]=stops.get(i).getNameWithoutPlatform();
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle(I18n.get("Disruptions.Where?"));
					builder.setItems(items, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int item) {
					    	setSelectedLocation(stops.get(item));
					    	ArrayList<Line> lines = stopToLines.get(items[item]);
					    	if(lines != null && lines.size()>0){
					    		setSelectedLine(lines.get(0));
					    	}
					    }
					});

					AlertDialog alert = builder.create();
					alert.show();
				}		
			}
		});
		
		// Each resume resets the type to the slightly delayed label.
		this.disruptionTypeButton.setText(I18n.get("CommunityDisruptions.SLIGHTLY_DELAYED"));
		this.disruptionTypeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Allowed types come from a semicolon-separated config string; for example,
				// "EARLY;CANCELED" gives two items labelled through "CommunityDisruptions.EARLY"
				// and "CommunityDisruptions.CANCELED". The chosen label becomes the button text,
				// which submit maps back through disruptionTextToType.
				String[] allowedValue = AppConfig.getInstance().MobileCommunity_Disruptions_AllowedValues.split(";");
				final CharSequence[] items=new CharSequence[allowedValue.length];
				for(int i=0; i<items.length; i++){
					items[i]= I18n.get("CommunityDisruptions."+allowedValue[i]);
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(I18n.get("Disruptions.WhatsWrong?"));
				builder.setItems(items, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
				    	disruptionTypeButton.setText(items[item]);
				    }
				});

				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		
		this.getPossibleEntriesInSurroundings();
	}

	public void setActionBar(ActionBarController actionBar) {
		this.actionBar=actionBar;
	}
	
	/**
	 * Keeps the field and the button text in step; a null line throws on getName, so every caller
	 * in this file checks for null first.
	 */
	protected void setSelectedLine(Line line){
		this.selectedLine=line;
		this.lineButton.setText(line.getName()+" "+line.getDestination());
	}
	
	protected void setSelectedLocation(Odv odv){
		this.selectedLocation=odv;
		this.locationButton.setText(odv.getNameWithoutPlatform());
	}

	/**
	 * Nothing is done here; onDepartureRequestFinished receives the error code and shows the retry
	 * dialog when it is non-zero.
	 */
	@Override
	public void onDepartureError(int errorCode) {
	}

	/**
	 * Called by the helper after each stop's request. While stops are still queued it requests the
	 * next one; otherwise it settles the preselection on the UI thread. A non-zero code shows the
	 * retry dialog in either case.
	 */
	@Override
	public void onDepartureRequestFinished(int errorCode) {
		//now iterate the stops and get departures
		if(departureStops.size()==0){
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					//the fragment may have been detached in the meantime
					if(isAdded()){
						Line line=(Line)GlobalDataManager.getInstance().getGlobalValue("SelectedLine");
						Odv location=(Odv)GlobalDataManager.getInstance().getGlobalValue("SelectedOdv");
						if(line!=null && location!=null){
							setSelectedLine(line);
							setSelectedLocation(location);
						}
						else{
							if(stops.size()>0){
								setSelectedLocation(stops.get(0));
								ArrayList<Line> lines=stopToLines.get(stops.get(0).getNameWithoutPlatform());
								if(lines != null && lines.size()>0){
									setSelectedLine(lines.get(0));
								}
							}
							else{
								handleMissingData();
							}
						}
						progressDialog.dismiss();
					}
				}
			});	
		}
		else{
			requestNextDeparturePoint(10, false);
		}
		if(errorCode!=0){
			handleMissingData();
		}
	}
	
	/**
	 * Files each departure under the last stop in stops, which requestNextDeparturePoint appended
	 * before starting this request. Lines are deduplicated by name and destination, and new ones
	 * also copy branch, net, ID, direction, extension and project from the departure's line, more
	 * than the live path stores.
	 */
	@Override
	public void onNewDeparture(final Departure dep) {
		final Odv departureStop = stops.get(stops.size()-1);
		//check if we already saved this line per stop
		ArrayList<Line> lines=stopToLines.get(departureStop.getNameWithoutPlatform());
		if(lines==null){
			lines=new ArrayList<Line>();
			stopToLines.put(departureStop.getNameWithoutPlatform(), lines);
		}
		boolean containsLine=false;
		for(Line line:lines){
			if(line.getName().equals(dep.getLineName()) && line.getDestination().equals(dep.getTowardsText())){
				containsLine=true;
				break;
			}
		}
		if(!containsLine && dep.getLineName()!=null && dep.getTowardsText()!=null){
			Line line=new Line();
			line.setName(dep.getLineName());
			line.setMotType(dep.getMot());
			line.setDestination(dep.getTowardsText());
			line.setBranch(dep.getLine().getBranch());
			line.setNet(dep.getLine().getNet());
			line.setId(dep.getLine().getId());
			line.setDirection(dep.getLine().getDirection());
			line.setExtension(dep.getLine().getExtension());
			line.setProject(dep.getLine().getProject());
			lines.add(line);
		}
	}
	
	
}
