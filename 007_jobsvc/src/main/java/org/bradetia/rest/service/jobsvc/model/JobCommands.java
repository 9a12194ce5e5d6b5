package org.bradetia.rest.service.jobsvc.model;

import org.bradetia.process.applications.RuntimeConfiguration;
import org.bradetia.util.json.JSONObject;

/** The command lines of one named command of an application runtime, as read from the job service configuration. */
public class JobCommands implements RuntimeConfiguration
{
  private final String command;
  private final String prepareCommand;
  private final String startCommand;
  private final String errorHandlingCommand;

  /**
   * Values are stored as given. The fallback in ApplicationRuntime passes null prepare and
   * error-handling commands, while fromJson passes empty strings.
   */
  public JobCommands(String command, String prepareCommand, String startCommand, String errorHandlingCommand)
  {
    this.command = command;
    this.prepareCommand = prepareCommand;
    this.startCommand = startCommand;
    this.errorHandlingCommand = errorHandlingCommand;
  }

  /** Reads {"command": …, "prepareCommand": …, "startCommand": …, "errorHandlingCommand": …}; only "command" is required; missing commands read as "", the start command then being the command itself. */
  static JobCommands fromJson(JSONObject json)
  {
    final String command = json.getString("command");
    final String startCommand = json.optString("startCommand");
    // Given only {"command":"run"}, the start command is "run", and the prepare and error-handling
    // commands are "".
    return new JobCommands(command, json.optString("prepareCommand"),
        startCommand.isEmpty() ? command : startCommand, json.optString("errorHandlingCommand"));
  }

  @Override
  public String getCommand()
  {
    return command;
  }

  @Override
  public String getPrepareCommand()
  {
    return prepareCommand;
  }

  @Override
  public String getStartCommand()
  {
    return startCommand;
  }

  @Override
  public String getErrorHandlingCommand()
  {
    return errorHandlingCommand;
  }
}
