/*
 * Picocli option group that holds an input file, an optional output file and an overwrite flag;
 * custom converters check that the input is readable and the output writable.
 */
package com.myapp.videotools.commandline;

import java.io.File;

import picocli.CommandLine.Command;
import picocli.CommandLine.Help.Visibility;
import picocli.CommandLine.Option;
import picocli.custom.CustomTypeConverters;

@Command
 class InOut {

  static final String OPT_INPUT_FILE = "--input-file";
  static final String OPT_OUTPUT_FILE = "--output-file";
  static final String OPT_OVERWRITE_EXISTING = "--overwrite-existing";

  @Option(names = {OPT_INPUT_FILE, "-i"}, converter = CustomTypeConverters.ReadableFile.class, paramLabel = "FILE", description = "Path of the file where input is read from")
  File inFile;
  /**
   * Stays null when the option is omitted, because it has no default value.
   */
  @Option(names = {OPT_OUTPUT_FILE, "-o"}, converter = CustomTypeConverters.WriteableFile.class, paramLabel = "FILE", description = "Path of the file where output is written. If omitted, the image output is written next to the video input file, suffixed with '.jpeg'.")
  File outFile;
  @Option(names = {OPT_OVERWRITE_EXISTING, "-ow"}, defaultValue = "false", showDefaultValue = Visibility.ALWAYS, description = "Overwrite existing target files.")
  boolean overWriteExisting;
 }
