/*
 * Shows live readings from a meter on a screen where the user picks a distributor, serial settings
 * and a CUPS value, then starts a MeterDownloader thread over a USB or Bluetooth connection. The
 * distributor choice either fills the server address, client address and password on a shared
 * MeterProtocol session or unlocks the fields for typing. refreshConnectionState decides which
 * connection exists and whether the download button is enabled; it runs on creation, on resume,
 * after device broadcasts and after every session reset. The downloader reports through
 * messageHandler, whose codes either fill the value labels or end the session through
 * resetSession. The session's running flag is set when a download starts and cleared by
 * showReadyScreen or onStop; while it is set, refreshConnectionState leaves the button alone.
 */
package barcelona.develop.android.home;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import barcelona.develop.android.home.connection.BluetoothConnection;
import barcelona.develop.android.home.connection.SerialConnection;
import barcelona.develop.android.home.connection.UsbConnection;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Lifecycle order matters: onCreate loads preferences and arms one Bluetooth attempt, onCreateView
 * sets appContext before onStart uses it to register the receiver, and onStop closes both
 * connections and unregisters the receiver.
 */
public class InstantMeasureFragment extends Fragment  {

    /**
     * Stays null when the lookup in onCreateView throws; refreshConnectionState then skips opening
     * a USB connection.
     */
    c.b.a.b_2 usbDriver;
    /**
     * Set on each inflation; the receiver and the connections use it.
     */
    Context appContext;

    /**
     * Created in refreshConnectionState only while null, and on each device-attached broadcast;
     * closed and nulled by onStop and resetSession. A non-null value makes the download button use
     * USB, and it also blocks the Bluetooth attempt in refreshConnectionState.
     */
    SerialConnection usbConnection;
    /**
     * Created on demand in several places when null; its paired, connected and adapter fields
     * drive the messages in showConnectionError and refreshConnectionState.
     */
    BluetoothConnection bluetoothConnection;
    /**
     * Arms one Bluetooth connection attempt in refreshConnectionState. It is set in onCreate and
     * when a download takes the Bluetooth path, and cleared as soon as the attempt starts.
     */
    private boolean bluetoothPending;
    // Widgets


    EditText passwordInput;
    /**
     * Each text field copies its full text into the session on every change, so while enabled the
     * session holds what is on screen.
     */
    EditText serverInput;
    EditText clientInput;
    EditText cupsInput;
    /**
     * Input to parseTransformerRatio for the current readings; onCreateView sets it to an empty
     * string, which gives a multiplier of 1.
     */
    String trafoText;
    Spinner distributorSpinner;
    Spinner paritySpinner;
    Spinner baudRateSpinner;
    Button downloadButton;
    TextView cupsLabel;
    TextView dateLabel;
    TextView activePowerLabel;
    TextView reactivePowerLabel;
    TextView powerFactorLabel;
    TextView current1Label;
    TextView current2Label;
    TextView current3Label;
    TextView voltage1Label;
    TextView voltage2Label;
    TextView voltage3Label;

    Button stopButton;
    View instantScreen;
    View dataScreen;


    // Configuration
    int baudRate;
    /**
     * Serial settings passed to configure on whichever connection the download uses. onCreateView
     * sets 9600 baud, 8 data bits, 1 stop bit, no flow control and parity 0, and the spinner
     * listeners later update baud rate and parity.
     */
    byte dataBits;
    byte stopBits;
    /**
     * 0, 1 or 2 as set by ParityListener from the spinner text; unmatched text leaves the previous
     * value.
     */
    byte parity;
    byte flowControl;
    /**
     * Session object handed to each MeterDownloader. The fragment writes the addresses, password
     * and cups into it, along with the running, waitingAck, pendingRequest and aborted flags.
     */
    MeterProtocol probeSession = new MeterProtocol();

    /**
     * Clears the global flag that marks this screen as active.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AppState.instantActive = false;
    }

    /**
     * Persists the session preferences each time the fragment pauses; onResume loads them back.
     */
    @Override
    public void onPause() {
        super.onPause();
        MeterProtocol.savePreferences(getContext());
    }

    /**
     * Reloads preferences, then either reminds the user that a download is in progress or
     * re-evaluates the connections. It also gives the root view focus so the back key reaches the
     * key listener.
     */
    @Override
    public void onResume() {
        super.onResume();

        MeterProtocol.loadPreferences(getContext());  // aqui trae los valores guardados

        if(MeterProtocol.running){
            showProcessing();
        }else {
            refreshConnectionState();
        }

        // if launched from app launcher establish connection
        if (Intent.ACTION_MAIN.equals(getActivity().getIntent().getAction())){
            // Runs even when the first branch already refreshed, so a start from the launcher
            // refreshes the connections even while a download is marked running.
            refreshConnectionState();
        }


        // Without focus in touch mode the root view would not receive key events, and the back
        // handling below would never run.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up of Back is consumed. During a download it clears waitingAck
                // instead of leaving, as the stop button does; otherwise it pops the back stack.
                // Returning false for other keys lets normal handling continue.
                if( keyCode == KeyEvent.KEYCODE_BACK ) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if( probeSession.running ){
                            probeSession.waitingAck = false;

                            showProcessing();
                        }else{
                            getFragmentManager().popBackStack();
                        }
                        return true;
                    }
                }
                return false;
            }
        });
    }


    /**
     * Needs appContext, which onCreateView sets first. The filter covers USB attach and detach and
     * Bluetooth adapter state changes.
     */
    @Override
    public void onStart() {
        super.onStart();

        IntentFilter deviceFilter = new IntentFilter();
        deviceFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        deviceFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        deviceFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        deviceFilter.setPriority(500);

        // Registered on the application context. onStop() unregisters through the same context, so the
        // two calls must stay paired.
        appContext.getApplicationContext().registerReceiver(deviceStateReceiver, deviceFilter);
    }


    /**
     * Ends any download by clearing running and closes and drops both connections so the next
     * refresh reopens them. It then saves preferences and unregisters the receiver registered in
     * onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        probeSession.running = false;
        if (usbConnection != null){
            usbConnection.close();
            usbConnection = null;
        }
        if (bluetoothConnection != null){
            bluetoothConnection.close();
            bluetoothConnection = null;
        }

        probeSession.savePreferences(getContext());

        if (deviceStateReceiver != null){
            appContext.getApplicationContext().unregisterReceiver(deviceStateReceiver);
        }
    }


    // When USB device attached or detached
    private BroadcastReceiver deviceStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // A detach during a download first returns to the ready screen and sleeps 300 ms on
            // the receiving thread. resetSession then closes both connections and refreshes the
            // state.
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) { // if meter disconnects

                if (probeSession.running){
                    showReadyScreen();
                    SystemClock.sleep(300);
                }
                resetSession();
            }

            // Each attach opens a new USB connection and clears aborted before refreshing, so the
            // download button can be enabled at once.
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) { // if meter connects
                usbConnection = new UsbConnection(appContext, usbDriver);
                probeSession.aborted = false;
                refreshConnectionState();
            }

            // Reacts only to a change to STATE_ON; the Integer.MIN_VALUE default makes a missing
            // extra fall through, and other states such as turning off are ignored.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) &&
                    intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE) == BluetoothAdapter.STATE_ON){
                if (bluetoothConnection == null)
                    bluetoothConnection = new BluetoothConnection();
                refreshConnectionState();
            }
        }
    };


    // Deshabilita el campo cuando la distribuidora tiene valores predefinidos
    private void disableInput(EditText input) {
        input.setEnabled(false);
        // Clearing the text fires the field's TextWatcher, which writes an empty value into the
        // session, so callers must set preset values after this call.
        input.setText("");
        input.setHint(getString(R.string.defecto));
    }

    // Habilita el campo para que el usuario indique el valor
    private void enableInput(EditText input) {
        input.setEnabled(true);
        input.setHint(getString(R.string.indicar));
    }

    private void showProcessing() {
        Toast.makeText(getContext(),  getString(R.string.procesando), Toast.LENGTH_SHORT).show();
    }


    // Show ready screen
    private void showReadyScreen() {
        instantScreen.setVisibility(View.GONE);
        dataScreen.setVisibility(View.VISIBLE);
        downloadButton.setEnabled(true);
        downloadButton.setText(getString(R.string.Mostrar));

        // Clearing running here lets a new download start and lets refreshConnectionState update
        // the button again. Saving right after keeps the stored preferences in step with the ended
        // session.
        probeSession.running = false;
        probeSession.savePreferences(getContext());
    }

    // No hay conexion
    private void disableDownload() {

        downloadButton.setEnabled(false);
        downloadButton.setText(getString(R.string.NoSonda));
    }

    // previous session cleaning
    private void resetSession(){

        // The order matters: showReadyScreen clears running first, so the final
        // refreshConnectionState is not skipped and sets the button from whatever is still
        // connected. With both connections closed, a reconnect happens only if USB is present or
        // bluetoothPending is set.
        probeSession.waitingAck = false;
        showReadyScreen();
        if (usbConnection != null) {
            usbConnection.close();
            usbConnection = null;
        }
        if (bluetoothConnection != null) {
            bluetoothConnection.close();
            bluetoothConnection = null;
        }
        refreshConnectionState();
    }

    /**
     * Only reports and never connects. A missing pairing takes priority over a missing connection,
     * and nothing is shown when the link is up.
     */
    private void showConnectionError(){

        if (bluetoothConnection == null) {
            bluetoothConnection = new BluetoothConnection();
        }

        if (!bluetoothConnection.paired){ // if socket is not linked
            Toast.makeText(getContext(), getString(R.string.No_Enlazada), Toast.LENGTH_SHORT).show();
        } else if (!bluetoothConnection.connected){ // if socket is linked but not connected
            Toast.makeText(getContext(), getString(R.string.No_Conectada), Toast.LENGTH_SHORT).show();
        }
    }

    // Update connection options depending on configuration and devices
    private void refreshConnectionState(){

        // Without the Instant PRIME purchase the button stays disabled, and no USB or Bluetooth connection is
        // opened.
        if (!AppSettings.primeInsPurchased) {  // caso de que sea Free dice que consiga la aplicacion version pro
            downloadButton.setEnabled(false);
            downloadButton.setText(getString(R.string.Solo_Pro));
        }
        else {
            // A USB connection is opened only when the driver lookup succeeded, a(appContext)
            // returns more than zero and no connection is open yet. Clearing aborted prepares the
            // session for a new download.
            if (usbDriver != null && usbDriver.a(appContext) > 0 && usbConnection == null){   // si hay usb
                usbConnection = new UsbConnection(appContext, usbDriver);
                probeSession.aborted = false;
            }

            // Bluetooth is tried only when the global Bluetooth setting is on, no USB connection
            // exists and an attempt is armed, so an open USB connection takes precedence here.
            if (AppState.bluetoothEnabled && usbConnection == null && bluetoothPending){// si no hay USB se trata de un bluettoth

                // Cleared before the attempt, so each time the flag is set it yields a single
                // Bluetooth attempt. onCreate() and the Bluetooth download path set it again.
                bluetoothPending = false;

                if (bluetoothConnection == null) {
                    bluetoothConnection = new BluetoothConnection();

                    }

                if (!bluetoothConnection.connected) { // si el bluettoth no esta conectado

                    // There are three outcomes: no adapter shows a not-supported message, and a
                    // disabled adapter asks the system to turn it on. An enabled adapter looks up
                    // the paired device, connects and reports any problem through
                    // showConnectionError.
                    if (bluetoothConnection.adapter == null) {
                        Toast.makeText(getContext(), R.string.BT_no_soportado, Toast.LENGTH_SHORT).show();
                    } else if (!bluetoothConnection.adapter.isEnabled()) { // pregunta si el bluettoth no esta activo
                        Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);  // aqui se pide activar el bluettoth
                        // Request code 1234 must match the case in onActivityResult, which
                        // finishes connecting after the user accepts.
                        startActivityForResult(enableBT, 1234);

                    } else {

                        bluetoothConnection.findPairedDevice(); // buscar conexion bluettoth

                        bluetoothConnection.connect();

                        showConnectionError();// mensaje que no hay conexion bluettoth
                    }
                }

            }






            // While a download runs, the button keeps its current state. Otherwise a USB
            // connection with at least one device, or a connected Bluetooth link, enables it
            // through showReadyScreen, and anything else disables it. Example: USB open with zero
            // devices and Bluetooth disconnected disables the button.
            if (! probeSession.running){ // No esta corriendo
                boolean probeConnected = usbConnection != null && usbConnection.getDeviceCount() > 0;// hay conexion usb


                if (bluetoothConnection != null && bluetoothConnection.connected) // bluettoth si esta conectado
                    probeConnected = true;

                if (!probeConnected)
                    disableDownload();
                else
                    showReadyScreen();
            }
        }
    }


    /**
     * Parses the selected item text as the baud rate, so items must be plain integers or parseInt
     * throws. For example, an item reading 19200 sets baudRate to 19200.
     */
    public class BaudRateListener implements AdapterView.OnItemSelectedListener{

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            baudRate = Integer.parseInt(parent.getItemAtPosition(position).toString());
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Matches the exact item text. An item that matches none of the three strings leaves parity
     * unchanged.
     */
    public class ParityListener implements AdapterView.OnItemSelectedListener{

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String spinnerVal = parent.getItemAtPosition(position).toString();

            if (spinnerVal.compareTo("ninguna (none)") == 0)  // none
                parity = 0;
            if (spinnerVal.compareTo("impar (odd)") == 0)  // odd
                parity = 1;
            if (spinnerVal.compareTo("par (even)") == 0)  // even
                parity = 2;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) { }
    }


    /**
     * Each of the three preset entries locks the three fields and writes fixed values to the
     * session. Otras only unlocks the fields and keeps what the session held until the user types,
     * and any other entry changes nothing.
     */
    public class DistributorListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            String spinnerVal = parent.getItemAtPosition(position).toString();

            // Valores predefinidos de servidor, cliente y contrasena de cada distribuidora

            if (spinnerVal.compareTo("Iberdrola") == 0) {
                // disableInput must come before the setters, because clearing each field fires its
                // TextWatcher with an empty value; the setters below then overwrite those empty
                // values.
                disableInput(serverInput);
                disableInput(clientInput);
                disableInput(passwordInput);
                    probeSession.setServerAddress( "16");
                    probeSession.setClientAddress("2");
                    probeSession.setPassword("7");
                }

            if (spinnerVal.compareTo("Fenosa") == 0) {
                disableInput(serverInput);
                disableInput(clientInput);
                disableInput(passwordInput);
                probeSession.setServerAddress( "16");
                probeSession.setClientAddress("2");
                probeSession.setPassword("2");
            }

            if (spinnerVal.compareTo("Estabanell") == 0) {
                disableInput(serverInput);
                disableInput(clientInput);
                disableInput(passwordInput);
                probeSession.setServerAddress( "16");
                probeSession.setClientAddress("2");
                probeSession.setPassword("1");

            }

            if (spinnerVal.compareTo("Otras") == 0) {
                enableInput(serverInput);
                enableInput(clientInput);
                enableInput(passwordInput);
            }

        }

        /**
         * Falls back to the same values as the first preset entry.
         */
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            probeSession.setServerAddress("16");
            probeSession.setClientAddress("2");
            probeSession.setPassword("7");
        }
    }


    /**
     * Returns no view when there is no container. Otherwise it sets appContext, inflates the
     * layout with the data screen visible, looks up the driver, binds the widgets and sets the
     * button state, then fills the spinners and attaches the listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }

        super.onCreate(savedInstanceState);

        appContext = getContext();  // variable global con el contexto

        final View root = inflater.inflate(R.layout.fragment_instant_dlms, container, false);


        instantScreen = root.findViewById(R.id.screen_Instant);
        dataScreen = root.findViewById(R.id.screen_Data);

        instantScreen.setVisibility(View.GONE);
        dataScreen.setVisibility(View.VISIBLE);


        try {
            // If the lookup throws, the trace is printed and usbDriver keeps its previous value,
            // which is null on first creation.
            usbDriver = c.b.a.b_2.b(container.getContext());

        } catch (c.b.a.b_2.c_2 e) {
            e.printStackTrace();
        }

          root.setKeepScreenOn(true);  // esto pone la pantalla siempre encendida



        // References to widgets that will be accessed later

        downloadButton = (Button) root.findViewById(R.id.descarga);
        stopButton = (Button) root.findViewById(R.id.stop);


        dateLabel = (TextView) root.findViewById(R.id.ver_fecha);
        cupsLabel = (TextView) root.findViewById(R.id.ver_cups);
        activePowerLabel = (TextView) root.findViewById(R.id.pat);
        reactivePowerLabel = (TextView) root.findViewById(R.id.prt);
        powerFactorLabel = (TextView) root.findViewById(R.id.fp);
        voltage1Label = (TextView) root.findViewById(R.id.v1);
        voltage2Label = (TextView) root.findViewById(R.id.v2);
        voltage3Label = (TextView) root.findViewById(R.id.v3);
        current1Label = (TextView) root.findViewById(R.id.i1);
        current2Label = (TextView) root.findViewById(R.id.i2);
        current3Label = (TextView) root.findViewById(R.id.i3);


        // Must follow the button lookup, because both calls use downloadButton. disableDownload
        // sets the no-probe state first, and refreshConnectionState overrides it when the purchase
        // and a connection allow.
        disableDownload();
        refreshConnectionState();


        // LLENADO DE OPCIONES DE EDIT COMBO DE DISTRIBUIDORA
        //======================================================
        distributorSpinner = (Spinner) root.findViewById(R.id.distribuidora);
        ArrayAdapter<CharSequence> distributorAdapter = ArrayAdapter.createFromResource(appContext, R.array.distribuidora, R.layout.my_spinner_textview);
        distributorAdapter.setDropDownViewResource(R.layout.my_spinner_textview);
        distributorSpinner.setAdapter(distributorAdapter);
        distributorSpinner.setGravity(Gravity.CENTER_HORIZONTAL);
        distributorSpinner.setOnItemSelectedListener(new DistributorListener());


        // LLENADO DE OPCIONES DE EDIT TEXT DE USUARIO
        clientInput = (EditText) root.findViewById(R.id.client);
       clientInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                    probeSession.setClientAddress(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });



        // LLENADO DE OPCIONES DE EDIT TEXT DE SERVIDOR
        serverInput = (EditText) root.findViewById(R.id.server);
        serverInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                probeSession.setServerAddress(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // LLENADO DE OPCIONES DE EDIT TEXT DE PASSWORD
        passwordInput = (EditText) root.findViewById(R.id.contrasena);
        passwordInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                probeSession.setPassword(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // LLENADO DE VALOR DE CUPS
        cupsInput = (EditText) root.findViewById(R.id.cups);
        cupsInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // cups becomes non-null after the first edit, even one that empties the field, and
                // that decides whether the download click shows the extra CUPS row.
                probeSession.cups = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //============================================================

        // LLENADO DE OPCIONES DE SPINNER DE TRAFOS

        trafoText = "";

        LinearLayout trafoLayout = (LinearLayout) root.findViewById(R.id.trafos);
        // The transformer row stays hidden and trafoText stays empty, so parseTransformerRatio
        // returns 1 for the current readings.
        trafoLayout.setVisibility(View.GONE);

        // LLENADO DEL BAUD RATE
        //=============================================================

        baudRateSpinner = (Spinner) root.findViewById(R.id.baudRateValue);

        ArrayAdapter<CharSequence> baudRateAdapter = ArrayAdapter.createFromResource(appContext, R.array.baud_rate, R.layout.my_spinner_textview);
        baudRateAdapter.setDropDownViewResource(R.layout.my_spinner_textview);
        baudRateSpinner.setAdapter(baudRateAdapter);
        baudRateSpinner.setGravity(Gravity.CENTER_VERTICAL);
        // The selection index and the baudRate field are set separately; when the spinner delivers
        // a selection, BaudRateListener overwrites baudRate with the parsed item text.
        baudRateSpinner.setSelection(2);
        baudRate = 9600;

        stopBits = 1;
        dataBits = 8;
        flowControl = 0;

        // LLENADO DE LA PARIDAD
        //==============================================================

        paritySpinner = (Spinner) root.findViewById(R.id.parityValue);
        ArrayAdapter<CharSequence> parityAdapter = ArrayAdapter.createFromResource(appContext, R.array.parity, R.layout.my_spinner_textview);
        parityAdapter.setDropDownViewResource(R.layout.my_spinner_textview);
        paritySpinner.setAdapter(parityAdapter);
        paritySpinner.setGravity(Gravity.CENTER);
        // 0 matches the value ParityListener assigns for the none entry.
        parity = 0;

        // Listeners for dropdowns
        baudRateSpinner.setOnItemSelectedListener(new BaudRateListener());
        paritySpinner.setOnItemSelectedListener(new ParityListener());


        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The instant screen is shown on every click, even when a download is already
                // running and nothing new starts.
                root.findViewById(R.id.screen_Instant).setVisibility(View.VISIBLE);
                root.findViewById(R.id.screen_Data).setVisibility(View.GONE);

                if (probeSession.cups != null) {
                    root.findViewById(R.id.ver_extra).setVisibility(View.VISIBLE);
                    cupsLabel.setText(probeSession.cups);
                }else{
                    root.findViewById(R.id.ver_extra).setVisibility(View.GONE);

                }


                // Guards against starting a second downloader. running is set before the thread
                // starts; in this class only showReadyScreen and onStop() clear it.
                if (!probeSession.running) { // no hay descarga en curso

                    probeSession.running = true;

                    showProcessing();

                    boolean notConfigured = false;

                    // Both flags are raised before any downloader thread is created; the stop
                    // button and the back key clear waitingAck.
                    probeSession.pendingRequest = true;
                    probeSession.waitingAck = true;

                    // USB is chosen whenever the field is non-null, and Bluetooth only when there
                    // is no USB connection object. Each path configures the port with the current
                    // serial settings and starts a MeterDownloader only if configure reported no
                    // error. An empty device count or a configure error marks the probe as not
                    // configured.
                    if (usbConnection != null) { // agarro la conexion de usb

                        if (usbConnection.getDeviceCount() > 0) { // regreso un valor mayor que cero es porque hay conexion usb

                            usbConnection.configure(baudRate, dataBits, stopBits, parity, flowControl);

                            if (usbConnection.hasError()) { // dio una señal directa de error en la comunicacion serie
                                notConfigured = true;
                            } else {


                                MeterDownloader instantDownloader = new MeterDownloader(messageHandler, probeSession, usbConnection, getContext());

                                instantDownloader.start();// go to run from meter downloader

                            }
                        } else notConfigured = true;


                        // if nothing linked

                    } else if (bluetoothConnection == null) {
                        notConfigured = true;
                    } else {

                        // Arms another Bluetooth attempt for the next refreshConnectionState, such
                        // as the one resetSession runs after a failed configuration.
                        bluetoothPending = true;

                        if (bluetoothConnection.getDeviceCount() > 0) {
                            bluetoothConnection.configure(baudRate, dataBits, stopBits, parity, flowControl);// con esto se configura el bluettoth en la clase generica
                            if (bluetoothConnection.hasError()) { // si regreso true entonces el bluettoth mando un error

                                notConfigured = true;
                            } else {// si no hubo error con el bluettoth entra a esto

                                MeterDownloader instantDownloader = new MeterDownloader(messageHandler, probeSession, bluetoothConnection, getContext());

                                instantDownloader.start();// go to run from meter downloader
                            }
                        } else notConfigured = true;


                    }


                    // resetSession clears running through showReadyScreen, so after a failed start
                    // the user can press the button again.
                    if (notConfigured) {
                        Toast.makeText(getContext(), "Probe not configured yet...", Toast.LENGTH_SHORT).show();
                        resetSession(); /// si no se pudo configurar los puertos entoces hace un reseteo de session
                    }
                }
            }
        });


        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Only clears waitingAck and leaves connections and running as they are, so the
                // download button stays blocked until a handler reset code or onStop ends the
                // session.
                probeSession.waitingAck = false;

                showProcessing();  // se vuelve  a mandar el mensaje de procesando
            }
        });

        return root;
    }


    /**
     * Empty text or zero gives 1, and any other value is divided by 5 with integer division.
     * Example: "200" gives 40 and "25" gives 5. Non-numeric text makes Integer.valueOf throw.
     */
    private int parseTransformerRatio(String transformer) {
        int multiplier;

        if (transformer.equals("")) {
            multiplier = 1;
        } else {
            multiplier = Integer.valueOf(transformer);
            if (multiplier == 0) {
                multiplier = 1;
            } else {
                multiplier /= 5;
            }
        }

        return multiplier;
    }


    /**
     * Only request 1234 is handled. On acceptance it creates the Bluetooth connection if needed,
     * connects when not yet connected and reports the outcome. A refusal does nothing, and any
     * other request code shows a message asking to check Bluetooth.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1234:
                if (resultCode == Activity.RESULT_OK){
                    if (bluetoothConnection == null)
                        bluetoothConnection = new BluetoothConnection();

                    if (!bluetoothConnection.connected) {
                        bluetoothConnection.findPairedDevice();
                        bluetoothConnection.connect();
                    }
                    showConnectionError();
                }
                break;
            default:
                Toast.makeText(getContext(), "Revise la conexi\u00f3n Bluetooth", Toast.LENGTH_SHORT).show();
                break;
        }
    }


    /**
     * Built with the looper of the thread that constructs the fragment, so messages from the
     * downloader thread update the widgets there. Code 0 only announces the download, 20 to 25
     * show a specific error and reset, 30 and 31 reset silently, and codes 60 to 68 carry an int
     * reading without ending the session.
     */
    final Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            String dateStr;
            switch(msg.what){
                case 0:
                    Toast.makeText(getContext(), R.string.descargando, Toast.LENGTH_SHORT).show();
                    break;
                case 30:
                case 31:
                    resetSession();
                    break;
                // Although it sits among the cases, the default branch only catches codes without
                // their own label, such as 26 or 50, showing a generic notice and resetting.
                default:
                    Toast.makeText(getContext(), "Aviso gen\u00e9rico", Toast.LENGTH_SHORT).show();
                    resetSession();
                    break;
                case 20:
                    Toast.makeText(getContext(), R.string.error_de, Toast.LENGTH_SHORT).show();

                    resetSession();
                    break;
                case 21:
                    Toast.makeText(getContext(), R.string.error_pm, Toast.LENGTH_SHORT).show();

                    resetSession();
                    break;
                case 22:
                    Toast.makeText(getContext(), R.string.error_pass, Toast.LENGTH_SHORT).show();

                    resetSession();
                    break;
                case 23:
                    Toast.makeText(getContext(), R.string.comunication, Toast.LENGTH_SHORT).show();
                    resetSession();
                    break;
                case 24:
                    // Mensaje indicando anomalía generica en la curva de carga
                    Toast.makeText(getContext(), R.string.error_curga_carga, Toast.LENGTH_SHORT).show();


                    resetSession();
                    break;
                case 25:
                    Toast.makeText(getContext(), R.string.instant, Toast.LENGTH_SHORT).show();


                    resetSession();
                    break;
                case 60:
                    // Display date and time
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                    // The timestamp comes from the phone clock when this message is handled.
                    dateStr = dateFormat.format(new Date());

                    dateLabel.setText(dateStr);

                    // Active power arrives scaled by 100, so an int of 12345 shows 123.45.
                    double activePower = ((int) msg.obj) / 100.;

                    activePowerLabel.setText(String.valueOf(activePower));

                    break;

                case 61:
                    // Same scale as active power: 250 shows 2.5.
                    double reactivePower = ((int) msg.obj) / 100.;

                    reactivePowerLabel.setText(String.valueOf(reactivePower));

                    break;

                case 62:
                    // The power factor uses three decimals: 987 shows 0.987.
                    double factor = ((int) msg.obj) / 1000.;

                    powerFactorLabel.setText(String.valueOf(factor));

                    break;

                case 63:
                    // Currents use one decimal and are multiplied by
                    // parseTransformerRatio(trafoText). For example, 153 with an empty trafoText
                    // shows 15.3, and 150 with "100" would show 300.0.
                    double current1 = ((int) msg.obj) / 10.;
                    int multiplier1 = parseTransformerRatio(trafoText);
                    current1Label.setText(String.valueOf(current1 * multiplier1));


                    break;

                case 64:
                    // Voltages come in whole units; dividing by 1. only converts to double, so 230
                    // shows 230.0.
                    double voltage1 = ((int) msg.obj) / 1.;

                    voltage1Label.setText(String.valueOf(voltage1));
                    break;

                case 65:
                    // Same scaling and multiplier as the phase 1 current.
                    double current2 = ((int) msg.obj) / 10.;
                    int multiplier2 = parseTransformerRatio(trafoText);
                    current2Label.setText(String.valueOf(current2 * multiplier2));

                    break;

                case 66:
                    double voltage2 = ((int) msg.obj) / 1.;
                    voltage2Label.setText(String.valueOf(voltage2));
                    break;

                case 67:
                    // Same scaling and multiplier as the phase 1 current.
                    double current3 = ((int) msg.obj) / 10.;
                    int multiplier3 = parseTransformerRatio(trafoText);
                    current3Label.setText(String.valueOf(current3 * multiplier3));

                    break;

                case 68:
                    double voltage3 = ((int) msg.obj) / 1.;
                    voltage3Label.setText(String.valueOf(voltage3));
                    break;
            }

        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment_menu_instant, menu);



    }

    /**
     * The purchase and about items both replace the fragment container's content and add to the
     * back stack, so Back returns here. The manual item opens the URL from resources in an
     * external viewer, and unhandled items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_puchace:
                Fragment fragment2 = new PurchaseFragment();

                FragmentTransaction manager2 = getFragmentManager().beginTransaction();
                manager2.replace(R.id.fragment_container, fragment2);
                manager2.addToBackStack(null);
                manager2.commit();

                return true;

            case R.id.menu_item_about_page:
                Fragment fragment = new AboutFragment();

                FragmentTransaction manager = getFragmentManager().beginTransaction();
                manager.replace(R.id.fragment_container, fragment);
                manager.addToBackStack(null);
                manager.commit();

                return true;
            case R.id.menu_item_faq_page:
                // Abre el manual en el navegador
                String url = getString(R.string.url_manual);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);

                return true;

        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Loads preferences before any view exists and arms one Bluetooth attempt, which the
     * refreshConnectionState call in onCreateView may use up. setHasOptionsMenu is what makes
     * onCreateOptionsMenu run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        MeterProtocol.loadPreferences(getContext());
        bluetoothPending = true;

        setHasOptionsMenu(true);
    }
}
