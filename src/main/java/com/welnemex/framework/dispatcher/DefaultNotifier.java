/*
 * Forwards framework events to every listener registered for that event type, keeping one
 * copy-on-write set per listener interface and a single shared instance created eagerly and
 * returned by instance(). Each dispatch method takes one of three delivery paths. Connection,
 * status, button, data-log, sensor-detector, chroma reading, temperature and calibration events,
 * and incompatible color sets are posted to a Handler on the main looper. Accelerometer,
 * magnetometer, gyroscope and motion-event updates are queued on one background worker thread. All
 * other dispatches run synchronously on the thread that called them. Listeners can be added or
 * removed from any thread, because each dispatch loop iterates a snapshot of its set.
 */
package com.welnemex.framework.dispatcher;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.welnemex.framework.chroma.service.datamodel.ChromaMatchColor;
import com.welnemex.framework.chroma.service.datamodel.ChromaMatchVendor;
import com.welnemex.framework.chroma.service.datamodel.ChromaModuleInfo;
import com.welnemex.framework.chroma.service.datamodel.ColorSet;
import com.welnemex.framework.node.BarCodeScanner;
import com.welnemex.framework.node.BaseSensor;
import com.welnemex.framework.node.ChromaDevice;
import com.welnemex.framework.node.ClimaSensor;
import com.welnemex.framework.node.DataLogSetting;
import com.welnemex.framework.node.GPSSensor;
import com.welnemex.framework.node.IOSensor;
import com.welnemex.framework.node.MotionSensor;
import com.welnemex.framework.node.NodeDevice;
import com.welnemex.framework.node.OxaSensor;
import com.welnemex.framework.node.ThermaSensor;
import com.welnemex.framework.node.ThermocoupleSensor;
import com.welnemex.framework.node.enums.NodeEnums;
import com.welnemex.framework.node.reading.MotionReading;
import com.welnemex.framework.node.reading.SensorReading;
import com.welnemex.framework.node.reading.VTQuatReading;
import com.welnemex.framework.node.reading.VTRGBCReading;
import com.welnemex.framework.node.reading.VTYPRReading;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Dispatches all events within the Node.Framework to the registered
 * listeners, such as a button on the hardware being pushed by the user.
 */
public class DefaultNotifier implements Notifier {

	// Instance
	private static final Notifier INSTANCE = new DefaultNotifier();

	/** The worker thread for background dispatching */
	protected final ExecutorService mExecutorService = Executors.newSingleThreadExecutor( );

	/**
	 * Each set is a CopyOnWriteArraySet, so a duplicate add returns false and leaves one entry.
	 * Iteration works on a snapshot taken when the loop starts, so registering or unregistering
	 * during a dispatch never throws ConcurrentModificationException. A listener removed mid-loop
	 * still gets the event in progress.
	 */
	protected final Set<BarCodeScanner.BarCodeScannerListener> mBarCodeScannerListeners = new CopyOnWriteArraySet<BarCodeScanner.BarCodeScannerListener>( );
	protected final Set<NodeDevice.CryptoDataListener> mCryptoListeners = new CopyOnWriteArraySet<NodeDevice.CryptoDataListener>( );
	/**
	 * The accelerometer, gyroscope, magnetometer and motion-event sets are size-checked before
	 * work is queued on the worker thread; when a set is empty the reading is dropped without
	 * touching the executor.
	 */
	protected final Set<MotionSensor.AccelerometerListener> mAccelListeners = new CopyOnWriteArraySet<MotionSensor.AccelerometerListener>( );
	/**
	 * Orientation listeners receive both VTQuatReading updates from dispatchORIDidUpdate and
	 * VTYPRReading updates from dispatchYPRreading, on the caller's thread.
	 */
	protected final Set<MotionSensor.OrientationListener> mAHRSListeners = new CopyOnWriteArraySet<MotionSensor.OrientationListener>( );
	/**
	 * Written by addButtonListener and read only by dispatchButtonDidPressed; both
	 * removeButtonListener and removeListener remove from it.
	 */
	protected final Set<NodeDevice.ButtonListener> mButtonListeners = new CopyOnWriteArraySet<NodeDevice.ButtonListener>( );
	protected final Set<ChromaDevice.ChromaListener> mChromaListeners = new CopyOnWriteArraySet<ChromaDevice.ChromaListener>( );
	protected final Set<ClimaSensor.ClimaHumidityListener> mClimaHumidityListeners = new CopyOnWriteArraySet<ClimaSensor.ClimaHumidityListener>( );
	protected final Set<ClimaSensor.ClimaLightListener> mClimaLightListeners = new CopyOnWriteArraySet<ClimaSensor.ClimaLightListener>( );
	protected final Set<ClimaSensor.ClimaPressureListener> mClimaPressureListeners = new CopyOnWriteArraySet<ClimaSensor.ClimaPressureListener>( );
	protected final Set<ClimaSensor.ClimaTemperatureListener> mClimaTempListeners = new CopyOnWriteArraySet<ClimaSensor.ClimaTemperatureListener>( );
	protected final Set<NodeDevice.ConnectionListener> mConnectionListeners = new CopyOnWriteArraySet<NodeDevice.ConnectionListener>( );
	/**
	 * Shared by all six data-log dispatch methods, each of which posts its loop to the main
	 * thread.
	 */
	protected final Set<DataLogSetting.DataLoggingListener> mDataLogListeners = new CopyOnWriteArraySet<DataLogSetting.DataLoggingListener>( );
	protected final Set<GPSSensor.GPSListener> mGPSListeners = new CopyOnWriteArraySet<GPSSensor.GPSListener>( );
	protected final Set<MotionSensor.GyroscopeListener> mGyroscopeListeners = new CopyOnWriteArraySet<MotionSensor.GyroscopeListener>( );
	protected final Set<MotionSensor.MagnetometerListener> mMagnetometerListeners = new CopyOnWriteArraySet<MotionSensor.MagnetometerListener>( );
	protected final Set<OxaSensor.OxaListener> mOxaListeners = new CopyOnWriteArraySet<OxaSensor.OxaListener>( );
	protected final Set<ThermaSensor.ThermaListener> mThermaListeners = new CopyOnWriteArraySet<ThermaSensor.ThermaListener>( );
	protected final Set<ThermocoupleSensor.ThermaCoupleListener> mThermaCoupleListeners = new CopyOnWriteArraySet<ThermocoupleSensor.ThermaCoupleListener>( );
	protected final Set<NodeDevice.StatusListener> mStatusListeners = new CopyOnWriteArraySet<NodeDevice.StatusListener>( );
	/**
	 * Read by the four IO dispatch methods (IRQ, A2D, UART buffer, pin status), all delivered
	 * synchronously on the caller's thread.
	 */
	protected final Set<IOSensor.IOEventListener> mIOListeners = new CopyOnWriteArraySet<IOSensor.IOEventListener>( );
	protected final Set<NodeDevice.SensorDetector> mSensorDetectorListeners = new CopyOnWriteArraySet<NodeDevice.SensorDetector>( );
	/**
	 * Filled by addMotionEventCodeListener, which returns nothing, unlike most other add methods
	 * here.
	 */
	protected final Set<MotionSensor.MotionEventListener> mMotionEventListeners = new CopyOnWriteArraySet<MotionSensor.MotionEventListener>( );

	/**
	 * Created in the constructor on the main looper; every posted dispatch goes through it.
	 * Because Handler posts run in FIFO order, main-thread events arrive in the order they were
	 * dispatched.
	 */
	private final Handler mHandler;
	/**
	 * These listeners are reached on two paths: results, vendor lookup and vendor registration
	 * failure arrive synchronously, while incompatible color sets are posted to the main thread.
	 */
	protected final Set<ChromaDevice.ChromaMatchListener> mChromaMatchListeners = new CopyOnWriteArraySet<ChromaDevice.ChromaMatchListener>( );

	// Callbacks posted through the handler are delivered on the UI thread.
	private DefaultNotifier( ) {
		// Looper.getMainLooper() returns the process's main looper whichever thread runs this, so
		// the class can be initialized from a background thread.
		mHandler = new Handler( Looper.getMainLooper( ) );
	}

	/**
	 * Submit the incoming event for processing on the worker thread.
	 * 
	 * @param r
	 *            the event to be processed by the worker thread
	 */
	public void submit( final Runnable r ) {
		// rejected tasks are logged and dropped
		try {
			// The returned Future is discarded, so an exception thrown by r is captured inside
			// that Future and is neither logged nor rethrown.
			mExecutorService.submit( r );
		} catch( RejectedExecutionException rex ) {
			Log.wtf( "Node.Android.Framework", rex );
		}
	}

	/**
	 * Post the event to be processed on the main thread.
	 * 
	 * @param r
	 *            the event to be processed on the main thread
	 */
	public void post( Runnable r ) {
		// Handler.post's boolean result is not returned, so callers cannot tell whether the
		// runnable was queued.
		mHandler.post( r );
	}

	/**
	 * Get the instance of the default event notifier.
	 * 
	 * @return a notifiable implementation
	 */
	public static Notifier instance( ) {
		// Because INSTANCE is built during class initialization, every caller shares this object
		// and therefore the same listener sets and the same worker thread.
		return INSTANCE;
	}

	/**
	 * Returns the same main-looper Handler used by post() and by every posted dispatch method, so
	 * callers can queue work behind pending events.
	 */
	public Handler getHandler( ) {
		return mHandler;
	}

	/**
	 * A null listener yields false before the set is touched. Otherwise the set's own result is
	 * returned: true if newly added, false if already registered. Most boolean add and remove
	 * methods below follow this pattern.
	 */
	@Override
	public boolean addStatusListener( NodeDevice.StatusListener l ) {
		return ( l == null ) ? false : mStatusListeners.add( l );
	}

	/**
	 * Returns false when l was never registered. Removal affects only later dispatches, because a
	 * loop already running keeps its snapshot.
	 */
	@Override
	public boolean removeStatusListener( NodeDevice.StatusListener l ) {
		return ( l == null ) ? false : mStatusListeners.remove( l );
	}

	/**
	 * Connection listeners are invoked only from runnables posted to the main thread.
	 */
	@Override
	public boolean addConnectionListener( NodeDevice.ConnectionListener l ) {
		return ( l == null ) ? false : mConnectionListeners.add( l );
	}

	@Override
	public boolean removeConnectionListener( NodeDevice.ConnectionListener l ) {
		return ( l == null ) ? false : mConnectionListeners.remove( l );
	}

	/**
	 * Data-logging callbacks registered here all run on the main thread.
	 */
	@Override
	public boolean addDataLoggingListener( DataLogSetting.DataLoggingListener l ) {
		return ( l == null ) ? false : mDataLogListeners.add( l );
	}

	@Override
	public boolean removeDataLoggingListener( DataLogSetting.DataLoggingListener l ) {
		return ( l == null ) ? false : mDataLogListeners.remove( l );
	}

	/**
	 * Thermocouple readings are delivered on whatever thread calls dispatchThermaCoupleReading.
	 */
	@Override
	public boolean addThermaCoupleListener( ThermocoupleSensor.ThermaCoupleListener l ) {
		return ( l == null ) ? false : mThermaCoupleListeners.add( l );
	}

	@Override
	public boolean removeThermaCoupleListener( ThermocoupleSensor.ThermaCoupleListener l ) {
		return ( l == null ) ? false : mThermaCoupleListeners.remove( l );
	}

	/**
	 * GPS listeners receive three kinds of callbacks (two onCoordinatesUpdate overloads and
	 * onNoFix), all synchronous on the caller's thread.
	 */
	@Override
	public boolean addGPSListener( GPSSensor.GPSListener l ) {
		return ( l == null ) ? false : mGPSListeners.add( l );
	}

	@Override
	public boolean removeGPSListener( GPSSensor.GPSListener l ) {
		return ( l == null ) ? false : mGPSListeners.remove( l );
	}

	/**
	 * Chroma listeners receive readings, temperatures and white-point calibration results, all
	 * posted to the main thread.
	 */
	@Override
	public boolean addChromaListener( ChromaDevice.ChromaListener listener ) {
		return ( listener == null ) ? false : mChromaListeners.add( listener );
	}

	@Override
	public boolean removeChromaListener( ChromaDevice.ChromaListener listener ) {
		return ( listener == null ) ? false : mChromaListeners.remove( listener );
	}

	@Override
	public boolean removeButtonListener( NodeDevice.ButtonListener listener ) {
		return ( listener == null ) ? false : mButtonListeners.remove( listener );
	}

	/**
	 * Crypto listeners are called synchronously for both transmit and receive events.
	 */
	@Override
	public boolean removeCryptoListener( NodeDevice.CryptoDataListener listener ) {
		return ( listener == null ) ? false : mCryptoListeners.remove( listener );
	}

	@Override
	public boolean addCryptoListener( NodeDevice.CryptoDataListener listener ) {
		return ( listener == null ) ? false : mCryptoListeners.add( listener );
	}

	/**
	 * Until at least one accelerometer listener is registered, dispatchAccelReading queues nothing
	 * on the worker thread.
	 */
	@Override
	public boolean addAccelerometerListener( MotionSensor.AccelerometerListener listener ) {
		return ( listener == null ) ? false : mAccelListeners.add( listener );
	}

	@Override
	public boolean removeAccelerometerListener( MotionSensor.AccelerometerListener listener ) {
		return ( listener == null ) ? false : mAccelListeners.remove( listener );
	}

	/**
	 * Removes from the set that both orientation dispatch methods iterate, so the listener stops
	 * receiving both reading types.
	 */
	@Override
	public boolean removeAHRSListener( MotionSensor.OrientationListener listener ) {
		return ( listener == null ) ? false : mAHRSListeners.remove( listener );
	}

	@Override
	public boolean addAHRSListener( MotionSensor.OrientationListener listener ) {
		return ( listener == null ) ? false : mAHRSListeners.add( listener );
	}

	@Override
	public boolean addButtonListener( NodeDevice.ButtonListener listener ) {
		return ( listener == null ) ? false : mButtonListeners.add( listener );
	}

	/**
	 * Does exactly what removeButtonListener does, on the same set.
	 */
	@Override
	public boolean removeListener( NodeDevice.ButtonListener listener ) {
		return ( listener == null ) ? false : mButtonListeners.remove( listener );
	}

	/**
	 * The four clima sets (humidity, light, pressure, temperature) are separate, so a listener
	 * must register with each one it implements.
	 */
	@Override
	public boolean addClimaHumidityListener( ClimaSensor.ClimaHumidityListener listener ) {
		return ( listener == null ) ? false : mClimaHumidityListeners.add( listener );
	}

	@Override
	public boolean removeClimaHumidityListener( ClimaSensor.ClimaHumidityListener listener ) {
		return ( listener == null ) ? false : mClimaHumidityListeners.remove( listener );
	}

	@Override
	public boolean addClimaLightListener( ClimaSensor.ClimaLightListener listener ) {
		return ( listener == null ) ? false : mClimaLightListeners.add( listener );
	}

	@Override
	public boolean removeClimaLightListener( ClimaSensor.ClimaLightListener listener ) {
		return ( listener == null ) ? false : mClimaLightListeners.remove( listener );
	}

	@Override
	public boolean addClimaPressureListener( ClimaSensor.ClimaPressureListener listener ) {
		return ( listener == null ) ? false : mClimaPressureListeners.add( listener );
	}

	@Override
	public boolean removeClimaPressureListener( ClimaSensor.ClimaPressureListener listener ) {
		return ( listener == null ) ? false : mClimaPressureListeners.remove( listener );
	}

	@Override
	public boolean addClimaTemperatureListener( ClimaSensor.ClimaTemperatureListener listener ) {
		return ( listener == null ) ? false : mClimaTempListeners.add( listener );
	}

	@Override
	public boolean removeClimaTemperatureListener( ClimaSensor.ClimaTemperatureListener listener ) {
		return ( listener == null ) ? false : mClimaTempListeners.remove( listener );
	}

	/**
	 * Gyroscope listeners are called on the executor's worker thread, not the main thread.
	 */
	@Override
	public boolean addGyroscopeListener( MotionSensor.GyroscopeListener listener ) {
		return ( listener == null ) ? false : mGyroscopeListeners.add( listener );
	}

	@Override
	public boolean removeGyroscopeListener( MotionSensor.GyroscopeListener listener ) {
		return ( listener == null ) ? false : mGyroscopeListeners.remove( listener );
	}

	/**
	 * Magnetometer listeners are likewise called on the worker thread.
	 */
	@Override
	public boolean addMagnetometerListener( MotionSensor.MagnetometerListener listener ) {
		return ( listener == null ) ? false : mMagnetometerListeners.add( listener );
	}

	@Override
	public boolean removeMagnetometerListener( MotionSensor.MagnetometerListener listener ) {
		return ( listener == null ) ? false : mMagnetometerListeners.remove( listener );
	}

	/**
	 * Oxa listeners receive both baseline and reading updates, synchronously on the caller's
	 * thread.
	 */
	@Override
	public boolean addOxaListener( OxaSensor.OxaListener listener ) {
		return ( listener == null ) ? false : mOxaListeners.add( listener );
	}

	@Override
	public boolean removeOxaListener( OxaSensor.OxaListener listener ) {
		return ( listener == null ) ? false : mOxaListeners.remove( listener );
	}

	/**
	 * Therma listeners receive temperature readings on the caller's thread.
	 */
	@Override
	public boolean removeThermaListener( ThermaSensor.ThermaListener l ) {
		return ( l == null ) ? false : mThermaListeners.remove( l );
	}

	@Override
	public boolean addThermaListener( ThermaSensor.ThermaListener l ) {
		return ( l == null ) ? false : mThermaListeners.add( l );
	}

	/**
	 * Runs on the caller's thread with no try/catch: if a listener throws, the loop ends, later
	 * listeners miss this event and the exception reaches the caller.
	 */
	@Override
	public void dispatchChromaMatchResults( final ChromaModuleInfo info, final VTRGBCReading reading,
			final List<ChromaMatchColor> matches ) {
		for( final ChromaDevice.ChromaMatchListener l : mChromaMatchListeners ) {
			l.onChromaMatchResults( info, reading, matches );
		}
	}

	@Override
	public void dispatchFirmwareVersionUpdate( final NodeDevice nodeDevice ) {
		// The loop is deferred to the main thread; nodeDevice is captured as a final variable so
		// the runnable can use it after this method returns.
		mHandler.post( new Runnable( ) {

			@Override
			public void run( ) {
				for( NodeDevice.StatusListener l : mStatusListeners ) {
					try {
						l.onFirmwareUpdateRequired( nodeDevice );
					} catch( Exception e ) {
						// The exception is logged and the loop continues, so one faulty listener
						// does not block the others.
						Log.e( "Node.Android.Framework", "Application threw error during callback", e );
					}
				}
			}
		} );
	}

	/**
	 * Posted to the main thread with no try/catch, so a throwing listener stops delivery to the
	 * remaining connection listeners.
	 */
	@Override
	public void dispatchPairingFailure( final NodeDevice node ) {
		mHandler.post( new Runnable( ) {

			@Override
			public void run( ) {
				for( NodeDevice.ConnectionListener l : mConnectionListeners ) {
					l.onPairingFailure( node );
				}
			}
		} );
	}

	/**
	 * Both the device and the success flag are captured at dispatch time and delivered unchanged
	 * to each chroma listener on the main thread.
	 */
	@Override
	public void dispatchChromaDidCompleteWithWhitePointCal( final ChromaDevice chroma, final boolean success ) {
		mHandler.post( new Runnable( ) {

			@Override
			public void run( ) {
				for( ChromaDevice.ChromaListener l : mChromaListeners ) {
					try {
						l.onWhitePointCalComplete( chroma, success );
					} catch( Exception e ) {
						Log.e( "Node.Android.Framework", "Exception in Application Code during Chroma's white point calibration callback", e );
					}
				}
			}
		} );
	}

	/**
	 * The same ByteBuffer instance goes to every listener, so if one listener moves its position
	 * or limit, the next listener sees the changed state.
	 */
	@Override
	public void dispatchCryptoDidTransmit( final NodeDevice nodeDevice, final ByteBuffer block ) {
		for( NodeDevice.CryptoDataListener l : mCryptoListeners ) {
			try {
				l.nodeDeviceDidTransmitCryptoData( nodeDevice, block );
			} catch( Exception e ) {
				e.printStackTrace( );
			}
		}
	}

	/**
	 * Runs synchronously; an exception is printed to stderr, not the Android log, and iteration
	 * continues with the next listener.
	 */
	@Override
	public void dispatchCryptoDataReceived( final NodeDevice nodeDevice, final byte block, final byte half ) {
		for( NodeDevice.CryptoDataListener l : mCryptoListeners ) {
			try {
				l.nodeDeviceDidUpdateCryptoData( nodeDevice, block, half );
			} catch( Exception e ) {
				e.printStackTrace( );
			}
		}
	}

	/**
	 * Synchronous with no exception handling: a throwing listener aborts the loop and propagates
	 * to the caller.
	 */
	@Override
	public void dispatchChromaMatchVendorInfomationFound( final ChromaMatchVendor vendor, final List<ColorSet> colorSets ) {
		for( final ChromaDevice.ChromaMatchListener l : mChromaMatchListeners ) {
			l.onVendorLookup( vendor, colorSets );
		}
	}

	/**
	 * Same synchronous, unguarded loop as the vendor lookup dispatch above.
	 */
	@Override
	public void dispatchChromaMatchVendorRegistrationFailure( final String vendorCode, final String reason ) {
		for( ChromaDevice.ChromaMatchListener l : mChromaMatchListeners ) {
			l.onVendorRegistrationFailed( vendorCode, reason );
		}
	}

	/**
	 * The same reading object is handed to every chroma listener on the main thread, so changes
	 * made by one listener are visible to the next.
	 */
	@Override
	public void dispatchDidChromaReadingReceived( final ChromaModuleInfo info, final VTRGBCReading reading ) {
		mHandler.post( new Runnable( ) {
			@Override
			public void run( ) {
				for( final ChromaDevice.ChromaListener listener : mChromaListeners ) {
					try {
						listener.onChromaReadingReceived( info, reading );
					} catch( Exception e ) {
						Log.e( "Node.Android.Framework", "Exception in Application Code during chroma reading received callback.", e );
					}
				}
			}
		} );
	}

	/**
	 * Delivered on the caller's thread; exceptions are logged under the framework tag and the loop
	 * continues.
	 */
	@Override
	public void dispatchORIDidUpdate( final MotionSensor device, final VTQuatReading reading ) {
		for( MotionSensor.OrientationListener listener : mAHRSListeners ) {
			try {
				listener.onAHRSReading( device, reading );
			} catch( Exception e ) {
				Log.e( "Node.Android.Framework", "Application threw Error in listener", e );
			}
		}
	}

	/**
	 * Same listener set as dispatchORIDidUpdate, but failures go to printStackTrace instead of
	 * Log.e.
	 */
	@Override
	public void dispatchYPRreading( final MotionSensor device, final VTYPRReading reading ) {
		for( MotionSensor.OrientationListener listener : mAHRSListeners ) {
			try {
				listener.onYPRReading( device, reading );
			} catch( Exception e ) {
				e.printStackTrace( );
			}
		}
	}

	/**
	 * Synchronous; a failing listener is reported via printStackTrace and the rest still run.
	 */
	@Override
	public void dispatchClimaLightReading( final ClimaSensor sensor, final SensorReading<Float> reading ) {
		for( ClimaSensor.ClimaLightListener listener : mClimaLightListeners ) {
			try {
				listener.onClimaLightUpdate( sensor, reading );
			} catch( Exception e ) {
				e.printStackTrace( );
			}
		}
	}

	/**
	 * isPushed selects the callback: true calls onPushed and false calls onReleased. For example,
	 * a press followed at once by a release posts two runnables that run in that order on the main
	 * thread.
	 */
	@Override
	public void dispatchButtonDidPressed( final NodeDevice nodeDevice, final boolean isPushed ) {
		mHandler.post( new Runnable( ) {
			@Override
			public void run( ) {
				for( NodeDevice.ButtonListener listener : mButtonListeners ) {
					try {
						if( isPushed ) {
							listener.onPushed( nodeDevice );
						} else {
							listener.onReleased( nodeDevice );
						}
					} catch( Exception e ) {
						e.printStackTrace( );
					}
				}
			}
		} );
	}

	/**
	 * Same synchronous pattern as the light reading dispatch, over the humidity set.
	 */
	@Override
	public void dispatchClimaHumidityReading( final ClimaSensor sensor, final SensorReading<Float> reading ) {
		for( ClimaSensor.ClimaHumidityListener listener : mClimaHumidityListeners ) {
			try {
				listener.onClimaHumidityUpdate( sensor, reading );
			} catch( Exception e ) {
				e.printStackTrace( );
			}
		}
	}

	/**
	 * Pressure readings carry Integer values, unlike the Float readings of the other clima
	 * dispatches.
	 */
	@Override
	public void dispatchClimaPressureReading( final ClimaSensor sensor, final SensorReading<Integer> reading ) {
		for( ClimaSensor.ClimaPressureListener listener : mClimaPressureListeners ) {
			try {
				listener.onClimaPressureUpdate( sensor, reading );
			} catch( Exception e ) {
				e.printStackTrace( );
			}
		}
	}

	/**
	 * Synchronous delivery of therma temperature readings; each listener's exception is printed
	 * and skipped.
	 */
	@Override
	public void dispatchThermaReading( final ThermaSensor sensor, final SensorReading<Float> reading ) {
		for( ThermaSensor.ThermaListener listener : mThermaListeners ) {
			try {
				listener.onTemperatureReading( sensor, reading );
			} catch( Exception e ) {
				e.printStackTrace( );
			}
		}
	}

	/**
	 * Synchronous; clima temperature listeners form a set separate from therma listeners.
	 */
	@Override
	public void dispatchClimaTemperatureReading( final ClimaSensor sensor, final SensorReading<Float> temperature ) {
		for( ClimaSensor.ClimaTemperatureListener listener : mClimaTempListeners ) {
			try {
				listener.onClimaTemperatureUpdate( sensor, temperature );
			} catch( Exception e ) {
				e.printStackTrace( );
			}
		}
	}

	/**
	 * For example, with zero accelerometer listeners the size check fails and nothing is queued.
	 * With one listener, a runnable is queued and runs on the single worker thread after any
	 * earlier queued tasks, so readings arrive in dispatch order.
	 */
	@Override
	public void dispatchAccelReading( final MotionSensor device, final MotionReading reading ) {
		if( mAccelListeners.size( ) > 0 ) {
			// Because execute is called directly rather than through submit(), a
			// RejectedExecutionException is not caught here and reaches the caller.
			mExecutorService.execute( new Runnable( ) {
				@Override
				public void run( ) {
					for( MotionSensor.AccelerometerListener listener : mAccelListeners ) {
						try {
							listener.onAccelerometerUpdate( device, reading );
						} catch( Exception e ) {
							e.printStackTrace( );
						}
					}
				}
			} );
		}
	}

	/**
	 * Mirrors dispatchAccelReading, using the magnetometer set and the shared worker thread.
	 */
	@Override
	public void dispatchMagnetometerReading( final MotionSensor device, final MotionReading reading ) {
		if( mMagnetometerListeners.size( ) > 0 ) {
			mExecutorService.execute( new Runnable( ) {
				@Override
				public void run( ) {
					for( MotionSensor.MagnetometerListener listener : mMagnetometerListeners ) {
						try {
							listener.onMagnetometerUpdate( device, reading );
						} catch( Exception e ) {
							e.printStackTrace( );
						}
					}
				}
			} );
		}
	}

	/**
	 * Mirrors dispatchAccelReading for gyroscope listeners. Because the three sensor types share
	 * one worker thread, their updates are serialized with each other.
	 */
	@Override
	public void dispatchGyroscopeReading( final MotionSensor device, final MotionReading reading ) {
		if( mGyroscopeListeners.size( ) > 0 ) {
			mExecutorService.execute( new Runnable( ) {
				@Override
				public void run( ) {
					for( MotionSensor.GyroscopeListener listener : mGyroscopeListeners ) {
						try {
							listener.onGyroscopeUpdate( device, reading );
						} catch( Exception e ) {
							e.printStackTrace( );
						}
					}
				}
			} );
		}
	}

	/**
	 * Synchronous on the caller's thread; exceptions are printed and the loop continues.
	 */
	@Override
	public void dispatchThermaCoupleReading( final ThermocoupleSensor sensor, final SensorReading<Float> reading ) {
		for( ThermocoupleSensor.ThermaCoupleListener l : mThermaCoupleListeners ) {
			try {
				l.onThermoCoupleReading( sensor, reading );
			} catch( Exception e ) {
				e.printStackTrace( );
			}
		}// endfor
	}

	/**
	 * count is captured when the runnable is created, so listeners see the value from the moment
	 * of dispatch even if they run later.
	 */
	@Override
	public void dispatchDataLogEntryCount( final NodeDevice device, final int count ) {
		mHandler.post( new Runnable( ) {
			@Override
			public void run( ) {
				for( DataLogSetting.DataLoggingListener l : mDataLogListeners ) {
					try {
						l.onTotalEntryCountTransmitted( device, count );
					} catch( Exception e ) {
						Log.e( "Node.Android.Framework", "Exception in Application Code", e );
					}
				}
			}
		} );
	}

	@Override
	public void dispatchDataLogCompleted( final NodeDevice device, final DataLogSetting.Operation op ) {
		mHandler.post( new Runnable( ) {
			@Override
			public void run( ) {
				for( DataLogSetting.DataLoggingListener l : mDataLogListeners ) {
					try {
						l.onOperationCompleted( device, op );
					} catch( Exception e ) {
						Log.e( "Node.Android.Framework", "Exception in Application Code", e );
					}
				}
			}
		} );
	}

	/**
	 * Posted to the main thread; listeners receive only the device.
	 */
	@Override
	public void dispatchDataLogDidTransmitFreeSpace( final NodeDevice device, final int freeSpace ) {
		mHandler.post( new Runnable( ) {
			@Override
			public void run( ) {
				for( DataLogSetting.DataLoggingListener l : mDataLogListeners ) {
					try {
						l.onFreeSpaceTransmitted( device );
					} catch( Exception e ) {
						e.printStackTrace( );
					}
				}
			}
		} );

	}

	/**
	 * Posted to the main thread; each listener is guarded and failures are logged under the
	 * framework tag.
	 */
	@Override
	public void dispatchDataLogPeriod( final NodeDevice device, final byte period ) {
		mHandler.post( new Runnable( ) {
			@Override
			public void run( ) {
				for( DataLogSetting.DataLoggingListener l : mDataLogListeners ) {
					try {
						l.onPeriodUpdated( device );
					} catch( Exception e ) {
						Log.e( "Node.Android.Framework", "Exception in Application Code", e );
					}
				}
			}
		} );
	}

	/**
	 * Posted to the main thread; listeners are told only which device changed.
	 */
	@Override
	public void dispatchDataLogAllowedStatus( final NodeDevice device ) {
		mHandler.post( new Runnable( ) {
			@Override
			public void run( ) {
				for( DataLogSetting.DataLoggingListener l : mDataLogListeners ) {
					try {
						l.onAllowedStateUpdated( device );
					} catch( Exception e ) {
						Log.e( "Node.Android.Framework", "Exception in Application Code", e );
					}
				}
			}
		} );
	}

	/**
	 * Same posted, guarded loop over data-log listeners, calling onStatusUpdated.
	 */
	@Override
	public void dispatchDataLogStatus( final NodeDevice device ) {
		mHandler.post( new Runnable( ) {
			@Override
			public void run( ) {
				for( DataLogSetting.DataLoggingListener l : mDataLogListeners ) {
					try {
						l.onStatusUpdated( device );
					} catch( Exception e ) {
						Log.e( "Node.Android.Framework", "Exception in Application Code", e );
					}
				}
			}
		} );
	}

	/**
	 * The first of two onCoordinatesUpdate overloads: it carries position, speed and heading,
	 * synchronously.
	 */
	@Override
	public void dispatchGPSDidUpdate( final GPSSensor sensor, final double latitude, final double longitude,
			final float speed, final float heading ) {
		for( GPSSensor.GPSListener l : mGPSListeners ) {
			try {
				l.onCoordinatesUpdate( sensor, latitude, longitude, speed, heading );
			} catch( Exception e ) {
				e.printStackTrace( );
			}
		}// endfor
	}

	/**
	 * The second overload carries the satellite count, hdop, the two altitude values and the fix
	 * type, passed through as received.
	 */
	@Override
	public void dispatchGpsDidUpdate( final GPSSensor sensor, final byte numberSatellites, final float hdop,
			final float altitude, final float wgs84_minus_altitude, final byte fixtype ) {
		for( GPSSensor.GPSListener l : mGPSListeners ) {
			try {
				l.onCoordinatesUpdate( sensor, numberSatellites, hdop, altitude, wgs84_minus_altitude, fixtype );
			} catch( Exception e ) {
				e.printStackTrace( );
			}
		}// endfor
	}

	/**
	 * Synchronous notification that the GPS sensor has no fix.
	 */
	@Override
	public void dispatchGpsNoFix( final GPSSensor sensor ) {
		for( GPSSensor.GPSListener l : mGPSListeners ) {
			try {
				l.onNoFix( sensor );
			} catch( Exception e ) {
				e.printStackTrace( );
			}
		}// endfor
	}

	/**
	 * Synchronous delivery of the Oxa baseline reading.
	 */
	@Override
	public void dispatchOxaBaseline( final OxaSensor sensor, final SensorReading<Float> baseline_reading ) {
		for( OxaSensor.OxaListener l : mOxaListeners ) {
			try {
				l.onOxaBaselineUpdate( sensor, baseline_reading );
			} catch( Exception e ) {
				e.printStackTrace( );
			}
		}
	}

	/**
	 * Disconnect events are posted to the main thread, so they queue behind any earlier posted
	 * connection events.
	 */
	@Override
	public void dispatchOnDisconnect( final NodeDevice device ) {
		mHandler.post( new Runnable( ) {
			@Override
			public void run( ) {
				for( NodeDevice.ConnectionListener l : mConnectionListeners ) {
					try {
						l.onDisconnect( device );
					} catch( Exception e ) {
						e.printStackTrace( );
					}
				}
			}
		} );
	}

	/**
	 * Posted to the main thread; exceptions are printed and do not stop later listeners.
	 */
	@Override
	public void dispatchOnInitCommunicationCompleted( final NodeDevice node ) {
		mHandler.post( new Runnable( ) {
			@Override
			public void run( ) {
				for( NodeDevice.ConnectionListener l : mConnectionListeners ) {
					try {
						l.onCommunicationInitCompleted( node );
					} catch( Exception e ) {
						e.printStackTrace( );
					}
				}
			}
		} );
	}

	/**
	 * Discovery is posted, so listeners run on the main thread after this call returns.
	 */
	@Override
	public void dispatchOnDiscovery( final NodeDevice node ) {
		mHandler.post( new Runnable( ) {
			@Override
			public void run( ) {
				for( NodeDevice.ConnectionListener l : mConnectionListeners ) {
					try {
						l.onNodeDiscovered( node );
					} catch( Exception e ) {
						e.printStackTrace( );
					}
				}
			}
		} );
	}

	/**
	 * The catch variable is named ee so that e inside run() still refers to the connection failure
	 * passed in.
	 */
	@Override
	public void dispatchOnConnectFailed( final NodeDevice node, final Exception e ) {
		mHandler.post( new Runnable( ) {
			@Override
			public void run( ) {
				for( NodeDevice.ConnectionListener l : mConnectionListeners ) {
					try {
						l.onConnectionFailed( node, e );
					} catch( Exception ee ) {
						Log.e( "NodeFramework", "Exception during dispatching onConnectionFailed event.", ee );
					}
				}
			}
		} );
	}

	/**
	 * Posted and guarded; failures are logged under a tag different from most other methods here.
	 */
	@Override
	public void dispatchOnConnected( final NodeDevice node ) {
		mHandler.post( new Runnable( ) {
			@Override
			public void run( ) {
				for( NodeDevice.ConnectionListener listener : mConnectionListeners ) {
					try {
						listener.onConnected( node );
					} catch( Exception e ) {
						Log.e( "NODE.FRAMEWORK", "Exception during OnConnect Dispatch", e );
					}
				}
			}
		} );
	}

	/**
	 * Listener exceptions here are logged only at debug level.
	 */
	@Override
	public void dispatchDidChromaTempReceived( final ChromaDevice device, final float temperature ) {
		mHandler.post( new Runnable( ) {
			@Override
			public void run( ) {
				for( final ChromaDevice.ChromaListener l : mChromaListeners ) {
					try {
						l.onChromaTemperatureReading( device, temperature );
					} catch( Exception e ) {
						Log.d( "Node.Android.Framework", "Exception during Chroma Temperature Callback", e );
					}
				}
			}
		} );
	}

	/**
	 * Posted to the main thread before any later connected or failed event for the same call
	 * sequence.
	 */
	@Override
	public void dispatchOnConnecting( final NodeDevice node ) {
		mHandler.post( new Runnable( ) {
			@Override
			public void run( ) {
				for( NodeDevice.ConnectionListener l : mConnectionListeners ) {
					try {
						l.onConnecting( node );
					} catch( Exception e ) {
						e.printStackTrace( );
					}
				}
			}
		} );
	}

	/**
	 * Posted to status listeners on the main thread.
	 */
	@Override
	@Deprecated
	public void dispatchModulesUpdate( final NodeDevice device ) {
		mHandler.post( new Runnable( ) {
			@Override
			public void run( ) {
				for( NodeDevice.StatusListener l : mStatusListeners ) {
					try {
						l.onModulesUpdate( device );
					} catch( Exception e ) {
						e.printStackTrace( );
					}
				}
			}
		} );
	}

	/**
	 * Same posted pattern as dispatchModulesUpdate, calling onSubModulesUpdate.
	 */
	@Override
	@Deprecated
	public void dispatchSubModuleUpdate( final NodeDevice device ) {
		mHandler.post( new Runnable( ) {
			@Override
			public void run( ) {
				for( NodeDevice.StatusListener l : mStatusListeners ) {
					try {
						l.onSubModulesUpdate( device );
					} catch( Exception e ) {
						e.printStackTrace( );
					}
				}
			}
		} );
	}

	/**
	 * Battery updates go to status listeners on the main thread; exceptions are logged, and the
	 * loop continues.
	 */
	@Override
	public void dispatchBatteryUpdate( final NodeDevice node ) {
		mHandler.post( new Runnable( ) {
			@Override
			public void run( ) {
				for( NodeDevice.StatusListener l : mStatusListeners ) {
					try {
						l.onBatteryLevelUpdate( node );
					} catch( Exception e ) {
						Log.e( "Node.Framework", "Exception in Application Code during Battery Update Callback", e );
					}
				}
			}
		} );
	}

	/**
	 * serialType is passed through so listeners can tell which module location the serials came
	 * from.
	 */
	@Override
	@Deprecated
	public void dispatchSerial( final NodeDevice node, final NodeEnums.ModuleLocation serialType ) {
		mHandler.post( new Runnable( ) {
			@Override
			public void run( ) {
				for( NodeDevice.StatusListener l : mStatusListeners ) {
					try {
						l.onSerialsReceived( node, serialType );
					} catch( Exception e ) {
						e.printStackTrace( );
					}
				}
			}
		} );
	}

	/**
	 * Posted and guarded; exceptions are printed, not logged.
	 */
	@Override
	public void dispatchQuietMode( final NodeDevice node ) {
		mHandler.post( new Runnable( ) {
			@Override
			public void run( ) {
				for( NodeDevice.StatusListener l : mStatusListeners ) {
					try {
						l.onQuietModeUpdated( node );
					} catch( Exception e ) {
						e.printStackTrace( );
					}
				}
			}
		} );
	}

	/**
	 * Posted to status listeners; failures are logged with the firmware callback message.
	 */
	@Override
	public void dispatchFirmwareVersion( final NodeDevice node ) {
		mHandler.post( new Runnable( ) {
			@Override
			public void run( ) {
				for( NodeDevice.StatusListener l : mStatusListeners ) {
					try {
						l.onFirmwareVersionReceived( node );
					} catch( Exception e ) {
						Log.e( "Node.Framework", "Exception in Application Code during Firmware Callback", e );
					}
				}
			}
		} );
	}

	/**
	 * Carries only a text update, with no device, to each connection listener on the main thread.
	 */
	@Override
	public void dispatchOnNodeSetupUpdate( final String update ) {
		mHandler.post( new Runnable( ) {
			@Override
			public void run( ) {
				for( NodeDevice.ConnectionListener l : mConnectionListeners ) {
					try {
						l.onInitializationUpdate( update );
					} catch( Exception e ) {
						Log.e( "Node.Android.Framework", "Error in Application Code", e );
					}
				}
			}
		} );
	}

	/**
	 * Posted to status listeners; exceptions are printed and skipped.
	 */
	@Override
	public void dispatchModuleVersions( final NodeDevice node ) {
		mHandler.post( new Runnable( ) {
			@Override
			public void run( ) {
				for( NodeDevice.StatusListener l : mStatusListeners ) {
					try {
						l.onModuleVersionsUpdated( node );
					} catch( Exception e ) {
						e.printStackTrace( );
					}
				}
			}
		} );
	}

	/**
	 * A null listener is ignored; a duplicate is rejected by the set without any signal to the
	 * caller.
	 */
	@Override
	public void addMotionEventCodeListener( MotionSensor.MotionEventListener listener ) {
		if( listener != null ) {
			mMotionEventListeners.add( listener );
		}
	}

	/**
	 * A null listener is ignored; removing an unregistered listener has no effect.
	 */
	@Override
	public void removeMotionEventCodeListener( MotionSensor.MotionEventListener listener ) {
		if( listener != null ) {
			mMotionEventListeners.remove( listener );
		}
	}

	/**
	 * Queued on the worker thread only when listeners exist. The loop has no try/catch, so a
	 * throwing listener ends delivery of this event to the rest.
	 */
	@Override
	public void dispatchMotionEventUpdate( final MotionSensor motionSensor, final MotionSensor.EventCode eventCode ) {
		if( mMotionEventListeners.size( ) > 0 ) {
			mExecutorService.execute( new Runnable( ) {
				@Override
				public void run( ) {
					for( MotionSensor.MotionEventListener l : mMotionEventListeners ) {
						l.onMotionEventUpdate( motionSensor, eventCode );
					}
				}
			} );
		}
	}

	/**
	 * Posted to status listeners on the main thread.
	 */
	@Override
	public void dispatchModelReceived( final NodeDevice node ) {
		mHandler.post( new Runnable( ) {
			@Override
			public void run( ) {
				for( NodeDevice.StatusListener l : mStatusListeners ) {
					try {
						l.onModelReceived( node );
					} catch( Exception e ) {
						e.printStackTrace( );
					}
				}
			}
		} );
	}

	/**
	 * Null-checked like the other boolean add methods; this set is read by four dispatch methods.
	 */
	@Override
	public boolean addChromaMatchListener( ChromaDevice.ChromaMatchListener l ) {
		return ( l == null ) ? false : mChromaMatchListeners.add( l );
	}

	@Override
	public boolean removeChromaMatchListener( ChromaDevice.ChromaMatchListener l ) {
		return ( l == null ) ? false : mChromaMatchListeners.remove( l );
	}

	/**
	 * Synchronous on the caller's thread; exceptions are printed and the loop continues.
	 */
	@Override
	public void dispatchBarCodeScanned( BarCodeScanner barCoder, SensorReading<String> barCode ) {
		for( BarCodeScanner.BarCodeScannerListener l : mBarCodeScannerListeners ) {
			try {
				l.onBarCodeTransmitted( barCoder, barCode );
			} catch( Exception e ) {
				e.printStackTrace( );
			}
		}
	}

	/**
	 * Posted to the main thread without a try/catch, so one throwing listener stops delivery to
	 * the others.
	 */
	@Override
	public void dispatchChromaMatchFailure( final ChromaModuleInfo info, final ColorSet colorSet ) {
		mHandler.post( new Runnable( ) {
			@Override
			public void run( ) {
				for( ChromaDevice.ChromaMatchListener l : mChromaMatchListeners ) {
					l.onIncompatibleColorSet( info, colorSet );
				}
			}
		} );
	}

	/**
	 * There is no null check; the set's add result is returned directly, false for a duplicate.
	 */
	@Override
	public boolean addBarCodeScannerListener( BarCodeScanner.BarCodeScannerListener listener ) {
		return mBarCodeScannerListeners.add( listener );
	}

	@Override
	public boolean removeBarCodeScannerListener( BarCodeScanner.BarCodeScannerListener listener ) {
		return mBarCodeScannerListeners.remove( listener );
	}

	/**
	 * Synchronous delivery of Oxa readings to the same set that receives baseline updates.
	 */
	@Override
	public void dispatchOxaReadingDidUpdate( final OxaSensor sensor, final SensorReading<Float> reading ) {
		for( OxaSensor.OxaListener l : mOxaListeners ) {
			try {
				l.onOxaUpdate( sensor, reading );
			} catch( Exception e ) {
				e.printStackTrace( );
			}
		}
	}

	/**
	 * The set's add result is returned directly, with no null check beforehand.
	 */
	@Override
	public boolean addSensorDetectorListener( NodeDevice.SensorDetector l ) {
		return mSensorDetectorListeners.add( l );
	}

	@Override
	public boolean removeSensorDetectorListener( NodeDevice.SensorDetector l ) {
		return mSensorDetectorListeners.remove( l );
	}

	/**
	 * Sensor attach events are posted to the main thread; each detector is guarded and failures
	 * are logged.
	 */
	@Override
	public void dispatchSensorConnected( final NodeDevice node, final BaseSensor sensor ) {
		mHandler.post( new Runnable( ) {
			@Override
			public void run( ) {
				for( NodeDevice.SensorDetector detector : mSensorDetectorListeners ) {
					try {
						detector.onSensorConnected( node, sensor );
					} catch( Exception e ) {
						Log.e( "Node.Framework", "Exception in Application Code", e );
					}
				}
			}
		} );
	}

	/**
	 * Mirrors dispatchSensorConnected, calling onSensorDisconnected.
	 */
	@Override
	public void dispatchSensorRemoved( final NodeDevice node, final BaseSensor sensor ) {
		mHandler.post( new Runnable( ) {
			@Override
			public void run( ) {
				for( NodeDevice.SensorDetector detector : mSensorDetectorListeners ) {
					try {
						detector.onSensorDisconnected( node, sensor );
					} catch( Exception e ) {
						Log.e( "Node.Framework", "Exception in Application Code", e );
					}
				}
			}
		} );
	}

	/**
	 * Posted without a try/catch; an exception from one listener stops delivery to the remaining
	 * connection listeners.
	 */
	@Override
	public void dispatchNodeInitFailed( final NodeDevice device ) {
		mHandler.post( new Runnable( ) {
			@Override
			public void run( ) {
				for( NodeDevice.ConnectionListener l : mConnectionListeners ) {
					l.nodeDeviceFailedToInit( device );
				}
			}
		} );
	}

	/**
	 * Synchronous delivery of the IRQ byte to every IO listener.
	 */
	@Override
	public void dispatchIRQTransmitted( IOSensor sensor, byte irq ) {
		for( IOSensor.IOEventListener l : mIOListeners ) {
			try {
				l.transmittedIrq( sensor, irq );
			} catch( Exception e ) {
				e.printStackTrace( );
			}
		}
	}

	/**
	 * The channel byte and the value are forwarded unchanged, synchronously.
	 */
	@Override
	public void dispatchA2DTransmitted( IOSensor sensor, byte a0_or_a1, float value ) {
		for( IOSensor.IOEventListener l : mIOListeners ) {
			try {
				l.transmittedA2DState( sensor, a0_or_a1, value );
			} catch( Exception e ) {
				e.printStackTrace( );
			}
		}
	}

	/**
	 * The same array reference goes to every listener, so a listener that writes into it changes
	 * the data seen by later listeners.
	 */
	@Override
	public void dispatchByteThresholdReceived( IOSensor sensor, byte[] data ) {
		for( IOSensor.IOEventListener l : mIOListeners ) {
			try {
				l.transmittedUartBuffer( sensor, data );
			} catch( Exception e ) {
				e.printStackTrace( );
			}
		}
	}

	/**
	 * Synchronous; the pin byte is forwarded as received.
	 */
	@Override
	public void dispatchPinStatus( IOSensor sensor, byte d7_to_d0 ) {
		for( IOSensor.IOEventListener l : mIOListeners ) {
			try {
				l.transmittedPinStatus( sensor, d7_to_d0 );
			} catch( Exception e ) {
				e.printStackTrace( );
			}
		}

	}

	/**
	 * A null listener is refused with false; otherwise the result is the set's own add result.
	 */
	@Override
	public boolean addIOListener( IOSensor.IOEventListener l ) {
		return ( l == null ) ? false : mIOListeners.add( l );
	}

	@Override
	public boolean removeIOListener( IOSensor.IOEventListener l ) {
		return ( l == null ) ? false : mIOListeners.remove( l );
	}
}
