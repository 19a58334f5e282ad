/*
 * JavaFX entry point of the application: start connects a ClientApp first, then loads
 * AppView.fxml, passes the client to the AppView controller and shows the main window. The
 * clientApp field links start to windowClosing, which tears the client down, closes the log
 * handlers and ends the process. The static logger writes text-format output through MyLogger.
 */
package com.quabelia.bts;

import java.io.IOException;
import java.util.logging.Handler;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * This is the main class of program!
 */
public class QUARTUS extends Application {
    
  private ClientApp clientApp;
  
    /**
     * Set when the class loads, before start runs, so other classes can log through it from their
     * first call.
     */
    public static final Logger myLogger = MyLogger.getInstance(false);
    
    @Override
    public void start(Stage primaryStage) throws Exception {
        // Make connection of quartus
        initConnection();
        
        final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("AppView.fxml"));
        final Parent root = fxmlLoader.load();
        final AppView appView = fxmlLoader.getController();
        appView.postInit(clientApp);

        primaryStage.setTitle("Quartus Shell");
        primaryStage.setScene(new Scene(root));
        primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("res/Quartus_prime_small_icon.png")));
        primaryStage.setOnCloseRequest((WindowEvent evt) -> windowClosing(evt));
        primaryStage.show();
        
    }
 
    /**
     * The main method is just a helper used to start the application
     * 
     * @param args the command lines
     */
    public static void main(String[] args) {
        launch(args);
    }
    
    /**
     * Failures are only logged and start continues: clientApp stays null if the constructor
     * throws, or holds an unconnected client if connect throws.
     */
    public void initConnection() {
        try {
            clientApp = new ClientApp();
            clientApp.connect();
        } catch (IOException ex) {
            myLogger.severe(ex.toString());
        }
    }
    
    private void windowClosing(WindowEvent evt) {
        myLogger.info("Application Window Closing...");
        try {
            if (null != clientApp) {
                clientApp.tearDown();
                // Handlers are closed only when a client exists.
                for (Handler h : myLogger.getHandlers()) {
                    h.close();   // must call h.close or a .LCK file will remain.
                }
            }
        } catch (Exception ex) {
            myLogger.severe(ex.toString());
        }
        
        System.exit(0);
    }
}
