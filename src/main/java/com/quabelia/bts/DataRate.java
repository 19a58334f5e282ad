/*
 * Opens a pop-up table of per-channel data rates for one transceiver and refreshes it every second
 * until the window hides. The constructor builds and shows the stage, then schedules
 * updateDataRate on a one-thread executor. Each run rebuilds all rows from the XCVR's channel
 * types and frequency array and posts them to the FX thread. Hiding the window re-enables the
 * view's Data Rate button and stops the executor through winClose.
 */
package com.quabelia.bts;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * Class DataRate is used to create the Dialog window to display the data rate of all channels
 */

public class DataRate {

	// Definitions
	private final XCVR currentXcvr;

	/**
	 * This count is fixed from xcvr.channelNumber at construction, and every refresh reads
	 * channelTypeArray and freqArray at indices 0 to channelNumber-1.
	 */
	private final int channelNumber;

	/**
	 * Holds one row per channel with number, type and rate text. It starts all null, so the first
	 * rows shown are blank, and a refresh with no channel types keeps the previous type and rate
	 * text.
	 */
	private String[][] tableContent;

	private Stage stage;

	private ScheduledThreadPoolExecutor exec;

	private static final int DELAY = 1 * 1000; // Delay time 1000ms

	/**
	 * Records the last seen stage size, so each resize becomes a delta applied to the table's
	 * preferred size.
	 */
	private double stageWidth;

	private double stageHeight;

	private final TableView<FreqOfChannel> tableViewFreq = new TableView<>();

	// Methods

	public DataRate(XCVR xcvr) {
		currentXcvr = xcvr;
		channelNumber = xcvr.channelNumber;
		tableContent = new String[channelNumber][3];
		/** Initialize components */
		initComponents(tableContent, channelNumber);

		/** Execute and schedule Runnable Task - xcvrStatusTask */
		exec = new ScheduledThreadPoolExecutor(1);
		// Runs on the executor's single worker thread, which posts the new rows to the FX thread;
		// the first run starts immediately.
		class xcvrStatusTask implements Runnable {
			@Override
			public void run() {
				updateDataRate();
			}
		}
		exec.scheduleWithFixedDelay(new xcvrStatusTask(), 0, DELAY, TimeUnit.MILLISECONDS);
	}

	public class FreqOfChannel {
		private final SimpleStringProperty channel;

		private final SimpleStringProperty type;

		private final SimpleStringProperty freq;

		public FreqOfChannel(String chan, String tp, String fq) {
			super();
			this.channel = new SimpleStringProperty(chan);
			this.type = new SimpleStringProperty(tp);
			this.freq = new SimpleStringProperty(fq);
		}

		public String getChannel() {
			return channel.get();
		}

		public void setChannel(String chan) {
			this.channel.set(chan);
		}

		public String getType() {
			return type.get();
		}

		public void setType(String tp) {
			this.type.set(tp);
		}

		public String getFreq() {
			return freq.get();
		}

		public void setFreq(String fq) {
			this.freq.set(fq);
		}

	}

	/** Initialize the POP UP window */
	public void initComponents(final String[][] contents, int size) {
		try {
			/** Setup Dialog */
			stage = new Stage();
			// The height allows 24 px per row plus 25 for the header; for example, 4 channels give
			// 121.
			Scene scene = new Scene(new Group(), 310, size * 24 + 25);
			scene.getStylesheets().add(getClass().getResource("css/ControlStyle.css").toExternalForm());

			// Setup TabelView
			ObservableList<FreqOfChannel> data = FXCollections.observableArrayList();
			for (int i = 0; i < size; i++) {
				data.add(new FreqOfChannel(contents[i][0], contents[i][1], contents[i][2]));
			}

			tableViewFreq.setPrefHeight(size * 24 + 27);
			tableViewFreq.setItems(data);

			TableColumn<DataRate.FreqOfChannel, String> tableColumnChannel = new TableColumn<>("Channel");
			tableColumnChannel.setMinWidth(70);
			tableColumnChannel.setCellValueFactory(new PropertyValueFactory<>("channel"));
			tableColumnChannel.setEditable(false);
			tableColumnChannel.setSortable(false);

			TableColumn<DataRate.FreqOfChannel, String> tableColumnType = new TableColumn<>("XCVR Type");
			tableColumnType.setMinWidth(110);
			tableColumnType.setCellValueFactory(new PropertyValueFactory<>("type"));
			tableColumnType.setEditable(false);
			tableColumnType.setSortable(false);

			TableColumn<DataRate.FreqOfChannel, String> tableColumnFreq = new TableColumn<>("Frequency");
			tableColumnFreq.setMinWidth(130);
			tableColumnFreq.setCellValueFactory(new PropertyValueFactory<>("freq"));
			tableColumnFreq.setEditable(false);
			tableColumnFreq.setSortable(false);

			tableViewFreq.setItems(data);
			tableViewFreq.getColumns().addAll(tableColumnChannel, tableColumnType, tableColumnFreq);

			AnchorPane anchorPane = new AnchorPane();
			anchorPane.getChildren().add(tableViewFreq);

			((Group) scene.getRoot()).getChildren().addAll(anchorPane);

			stage.setScene(scene);
			stage.setTitle("Data Rate");
			stage.sizeToScene();
			stage.getIcons().add(new Image(getClass().getResourceAsStream("res/bts-w.png")));
			stage.setMaximized(false);

			// Event of exit
			stage.setOnHiding((WindowEvent event) -> {
				currentXcvr.btsView.buttonDataRate.setDisable(false);
				winClose();
			});

			// Event of resize
			stage.widthProperty().addListener(observable -> {
				double newWidth = stage.getWidth();
				// Example: if the window widens from 330 to 400, the table's preferred width grows
				// by 70.
				tableViewFreq.setPrefWidth(newWidth - stageWidth + tableViewFreq.getPrefWidth());
				stageWidth = newWidth;
			});
			stage.heightProperty().addListener(observable -> {
				double newHeight = stage.getHeight();
				// The first height, set during show(), becomes the baseline without a shift.
				if (stageHeight > 0) tableViewFreq.setPrefHeight(newHeight - stageHeight + tableViewFreq.getPrefHeight());
				stageHeight = newHeight;
			});
			stage.show();
			// The baseline is taken after show, so later listener deltas are measured from the
			// size of the displayed window.
			stageWidth = stage.getWidth();
			stageHeight = stage.getHeight();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Each run builds a fresh list and swaps it in, instead of editing the displayed rows from the
	 * worker thread.
	 */
	private void updateDataRate() {
		ObservableList<FreqOfChannel> data = FXCollections.observableArrayList();
		for (int i = 0; i < channelNumber; i++) {
			tableContent[i][0] = Integer.toString(i);
			if (!currentXcvr.channelTypeArray.isEmpty()) {
				tableContent[i][1] = currentXcvr.channelTypeArray.get(i);
				// freqArray values are treated as Mbps: 10312.5 becomes 10.31250 Gbps, while
				// exactly 1000 stays as 1000.00 Mbps.
				if (currentXcvr.freqArray[i] > 1000) {
					tableContent[i][2] = String.format("%.5f Gbps", currentXcvr.freqArray[i] / 1000);
				} else {
					tableContent[i][2] = String.format("%.2f Mbps", currentXcvr.freqArray[i]);
				}
			}
			data.add(new FreqOfChannel(tableContent[i][0], tableContent[i][1], tableContent[i][2]));
		}
		// Only the swap of the table's items runs on the FX thread.
		Platform.runLater(() -> tableViewFreq.setItems(data));
	}

	/** This function will be executed to close the POP UP window */
	private void winClose() {
		if (null != exec && !exec.isShutdown()) {
			exec.shutdown();
			try {
				// This waits at most 2 s for a running refresh to finish. A refresh only queues
				// work for the FX thread, so waiting here on that thread does not block it.
				exec.awaitTermination(2000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException ex) {
				QUARTUS.myLogger.severe(ex.toString());
			}
			exec = null;
		}
	}
}
