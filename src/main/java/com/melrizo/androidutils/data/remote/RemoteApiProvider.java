/*
 * Dependency-injection provider that builds one of two objects, chosen by which constructor was
 * used. The six-provider constructor sets mode 0 and builds a RemoteApiClient. The other
 * constructor sets mode 1, reuses the same six fields to hold the BluetoothController's dependency
 * providers, and builds that controller. Each get call asks every stored provider again and
 * returns a new instance.
 */
package com.melrizo.androidutils.data.remote;

import javax.inject.Provider;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import app.connectivity.BluetoothController;
import app.core.AesDecryptor;
import app.injection.ServiceFactory;
import app.mdm.MainRepository;
import app.mdm2.MdmApiClients;
import comms.AppApiKey;
import communication.PlayerCommunication;
import scheduling.SchedulerProvider;

public final class RemoteApiProvider implements Provider<Object> {
    public final int mode;

    // In mode 1 these fields hold the providers of the Bluetooth controller's dependencies.
    public final Provider<?> googleApiProvider;
    public final Provider<?> gsonProvider;
    public final Provider<?> appApiKeyProvider;
    public final Provider<?> restApiProvider;
    public final Provider<?> mdmApiProvider;
    public final Provider<?> socketSignatureProvider;

    public RemoteApiProvider
            (Provider<?> gsonProvider, Provider<?> appApiKeyProvider, Provider<?> restApiProvider,
             Provider<?> mdmApiProvider, Provider<?> googleApiProvider,
             Provider<?> socketSignatureProvider) {
        // Mode 0 expects each field to hold exactly the provider its name suggests; get casts each
        // result to the matching service type.
        this.mode = 0;

        this.gsonProvider = gsonProvider;
        this.appApiKeyProvider = appApiKeyProvider;
        this.restApiProvider = restApiProvider;
        this.mdmApiProvider = mdmApiProvider;
        this.googleApiProvider = googleApiProvider;
        this.socketSignatureProvider = socketSignatureProvider;
    }

    public RemoteApiProvider
            (ServiceFactory contextProvider, Provider<?> schedulerProvider,
             Provider<?> mainRepositoryProvider, Provider<?> aesDecryptorProvider,
             Provider<?> communicationProvider,
             Provider<?> bluetoothManagerProvider) {
        // Field mapping for mode 1: googleApiProvider holds the context factory, gsonProvider the
        // scheduler, appApiKeyProvider the main repository, restApiProvider the AES decryptor,
        // mdmApiProvider the communication object, and socketSignatureProvider the Bluetooth
        // manager.
        this.mode = 1;

        this.googleApiProvider = contextProvider;
        this.gsonProvider = schedulerProvider;
        this.appApiKeyProvider = mainRepositoryProvider;
        this.restApiProvider = aesDecryptorProvider;
        this.mdmApiProvider = communicationProvider;
        this.socketSignatureProvider = bluetoothManagerProvider;
    }

    @Override
    public final Object get() {
        // Mode is fixed by the constructor, so each instance always builds the same kind of
        // object; any value other than 0 builds the BluetoothController.
        switch (mode) {
            case 0:
                return new RemoteApiClient
                        ((com.google.gson.Gson) gsonProvider.get(),
                (AppApiKey) appApiKeyProvider.get(),
                        (LocationApi) restApiProvider.get(),
                        (MdmApi) mdmApiProvider.get(),
                        (GoogleGeolocationApi) googleApiProvider.get(),
                (MdmApiClients) socketSignatureProvider.get());
            default:
                // The field is cast back to ServiceFactory, which only holds when the mode-1
                // constructor stored one there; its get result is then cast to Context.
                Context context = (Context) ((ServiceFactory) googleApiProvider).get();
                SchedulerProvider schedulerProvider = (SchedulerProvider) gsonProvider.get();
                MainRepository mainRepository = (MainRepository) appApiKeyProvider.get();
                AesDecryptor aesDecryptor = (AesDecryptor) restApiProvider.get();
                PlayerCommunication communication = (PlayerCommunication) mdmApiProvider.get();
                BluetoothManager bluetoothManager = (BluetoothManager) socketSignatureProvider.get();
                // The constructor argument order here differs from this class's constructor order:
                // communication comes first and the scheduler last.
                return new BluetoothController
                        (communication,
                mainRepository,
                        aesDecryptor,
                        bluetoothManager,
                        context,
                        schedulerProvider);
        }
    }
}
