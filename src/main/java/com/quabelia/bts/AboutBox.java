/*
 * Controller for an FXML about dialog. On initialize it fills the build-time label from the
 * modification time of bts.jar in the working directory, and for the ES chip it also fills the
 * version label. The OK button closes its window, and the hyperlink opens a fixed page in the
 * desktop browser.
 */
package com.quabelia.bts;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Calendar;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.stage.Stage;

public class AboutBox implements Initializable {
	@FXML
	private Button buttonOK;
	@FXML
	private Hyperlink hyperLinkHomepage;
	@FXML
	private Label labelBuildTime;
	@FXML
	public Label labelQuatusVersion;

	@FXML
	private void buttonOKOnAction(ActionEvent event) {
		// The window is reached through the clicked node's scene, so no stage reference has to be
		// stored.
		Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
		stage.close();
	}

	@FXML
	private void hyperLinkHomepageOnAction(ActionEvent event) {
		try {
			Desktop.getDesktop().browse(new URI("http://www.intel.com"));
		} catch (IOException | URISyntaxException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		File file;
		Long time;

		file = new File("bts.jar");
		// File.lastModified returns 0 when bts.jar is not in the working directory, so the label
		// then shows time zero instead of failing.
		time = file.lastModified();

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		// Date.toString separates day-of-week, month, day, time, zone and year with spaces, and
		// the format below reorders them as month, day, year, time.
		String[] parts = calendar.getTime().toString().split(" ");
		labelBuildTime.setText(String.format("Build Time: %s %s %s %s", parts[1], parts[2], parts[5], parts[3]));
		if (BTS.chipVersion.equals("ES")) {
			labelQuatusVersion.setText(BTS.quartusVersion);
		}
	}
}
