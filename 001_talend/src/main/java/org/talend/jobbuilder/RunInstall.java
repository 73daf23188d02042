/*
 * Installs a command-line product by running the Eclipse p2 director twice from a locally
 * assembled p2 installer. doRun may first wipe the installer and product folders. It then seeds
 * the installer's plugins from the update-site origin, which is either an http location or a local
 * folder. Next, resolveFromUpdateSite launches two director runs through RuntimeExecutor, which
 * reads getExecutionCommand. The shared preInstall flag decides what each run installs, where it
 * goes and how it is tagged, so it must be set before each exec. Afterwards the .eclipseproduct
 * file and an optional license are fetched into the product folder.
 */
package org.talend.jobbuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.talend.ci.util.Utils;
import org.talend.jobbuilder.model.BundleInfo;
import org.talend.jobbuilder.model.EPlatform;
import org.talend.jobbuilder.model.ERuntimeError;

//install commandline runtime
class RunInstall extends Run {

	/**
	 * True when liteP2Origin starts with "http", ignoring case; a null origin gives false. When
	 * true, sources are built as URL strings joined with "/"; otherwise they are file paths under
	 * the origin folder.
	 */
	private boolean isRemoteUpdatesite;

	/**
	 * Set only by resolveFromUpdateSite: true for the first director run and false for the second.
	 * getExecutionCommand reads it when RuntimeExecutor builds each command.
	 */
	private boolean preInstall;

	RunInstall(JobBuilder mojo) {
		super(mojo);
		this.isRemoteUpdatesite = mojo.liteP2Origin != null && mojo.liteP2Origin.toLowerCase().startsWith("http");
	}
	
	@Override
	Result doRun() throws MojoExecutionException, MojoFailureException {
		try {
			// Cleaning must come first, because the later config.ini checks decide which steps are
			// skipped and would otherwise see the old installation.
			cleanInstallation();
			Result result = Result.SUCCESS;
			logger.info("");
			logger.info("-----------------------------------------------------");
			logger.info("Start to install Commandline...");
			initP2Plugins();
			// A SKIPPED result still lets the remaining steps run. The .eclipseproduct file is
			// written only if it is absent, and the license is fetched again whenever licensePath
			// is set.
			result = resolveFromUpdateSite();
			logger.info("");
			mojo.setupComponentNexusProperties();
			resolveEclipseProductFile();
			resolveLicense();
			logger.info("");
			logger.info("Commandline installation finished.");
			logger.info("-----------------------------------------------------");
			return result;
		} catch (MojoFailureException | MojoExecutionException e) {
			throw e;
		} catch (Exception e) {
			throw new MojoFailureException("Commandline installation failed: ", e);
		}
	}

	@Override
	List<ERuntimeError> getErrorsToCheck() {
		return ERuntimeError.getErrorsForP2Install();
	}

	@Override
	String getApplication() {
		return "org.eclipse.equinox.p2.director";
	}

	@Override
	File getExecDir() {
		return new File(mojo.p2InstallerPath);
	}

	@Override
	List<String> getExecutionCommand() throws MojoFailureException {
		List<String> commandList = new ArrayList<>();
		String classpath = new File(mojo.p2InstallerPath).toPath()
				.resolve("plugins")
				.resolve("org.eclipse.equinox.launcher_1.6.200.v20210416-2027.jar")
				.normalize()
				.toString();
		commandList.add("java");
		// add additional JVM arguments
		addAdditionalProperties(mojo.jvmArguments, commandList);
		addArrangedProperties("install", true, commandList);
		commandList.add("-Dci.mode=true");
		if (mojo.debug) {
			commandList.add("-Xdebug");
			// With suspend=y the spawned JVM waits for a debugger on port 9195 before it does
			// anything.
			commandList.add("-agentlib:jdwp=server=y,transport=dt_socket,suspend=y,address=9195");
		}
		commandList.add("-cp");
		commandList.add(classpath);
		commandList.add("org.eclipse.core.launcher.Main");
		commandList.add("-application");
		commandList.add(getApplication());
		commandList.add("-consolelog");
		if (!StringUtils.isEmpty(mojo.keyRingPath)) {
			commandList.add("-eclipse.keyring");
			commandList.add(mojo.keyRingPath);
		}
		if (!StringUtils.isEmpty(mojo.masterKeyPath)) {
			commandList.add("-eclipse.password");
			commandList.add(mojo.masterKeyPath);
		}
		if (!StringUtils.isEmpty(mojo.eclipseDebug)) {
			commandList.add("-debug");
			commandList.add(mojo.eclipseDebug);
		}
		commandList.add("-installIU");
		commandList.add(getIUsToInstall(preInstall));
		commandList.add("-repository");
		// Any error while reading the prepared patches stops command building as a
		// MojoFailureException.
		try {
			commandList.add(getRepositories());
		} catch (Exception e) {
			throw new MojoFailureException("Failed to get P2 repositories.", e);
		}
		commandList.add("-destination");
		commandList.add(getDestination(preInstall));
		commandList.add("-tag");
		commandList.add(getTag(preInstall));
		commandList.add("-profile");
		commandList.add("profile");
		commandList.add("-profileProperties");
		commandList.add("org.eclipse.update.install.features=true");
		commandList.add("-roaming");
		EPlatform platform = EPlatform.getPlatformInfo(mojo.targetOs);
		commandList.add("-p2.os");
		commandList.add(platform.getOs());
		commandList.add("-p2.ws");
		commandList.add(platform.getWs());
		return commandList;
	}

	/**
	 * The pre-install run puts only the touchpoint feature into the installer itself. The second
	 * run installs the product together with the built-in and branding features, given as one
	 * comma-separated list.
	 */
	private String getIUsToInstall(boolean preInstall) {
		return preInstall ? "org.talend.lite.p2.touchpoint.feature.feature.group"
				: "org.talend.studio.lite.ci.product,org.talend.lite.builtin.feature.feature.group,org.talend.lite.branding.feature.feature.group";
	}

	/**
	 * The first run writes into p2InstallerPath and the second into productPath.
	 */
	private String getDestination(boolean preInstall) {
		return new File(preInstall ? mojo.p2InstallerPath : mojo.productPath).toPath().normalize().toString();
	}

	private String getTag(boolean preInstall) {
		return preInstall ? "p2installer" : "cmdline";
	}

	// fetch the .eclipseproduct file and override product name, id and version
	private void resolveEclipseProductFile() throws Exception {
		File targetFile = new File(mojo.productPath).toPath().resolve(".eclipseproduct").toFile();
		if (targetFile.exists()) {
			return;
		}
		logger.info("Resolve .eclipseproduct file...");
		Object source;
		if (isRemoteUpdatesite) {
			source = new StringBuilder().append(StringUtils.stripEnd(mojo.liteP2Origin, "/"))
					.append("/")
					.append(".eclipseproduct")
					.toString();
		} else {
			source = new File(mojo.liteP2Origin).toPath().resolve(".eclipseproduct").toString();
		}
		mojo.transferFile(source, targetFile, mojo.getP2UserAndPwd(mojo.liteP2Origin));
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(targetFile)) {
			properties.load(in);
		}
		properties.setProperty("name", "Talend Commandline");
		properties.setProperty("id", "org.talend.studio.lite.ci.product");
		try {
			Collection<String> patches = mojo.getPreparedPatchesMap().values();
			if (patches != null && !patches.isEmpty()) {
				String latestVersion = getLatestPatchVersion();
				if (StringUtils.isBlank(latestVersion)) {
					logger.error(new Exception("No patch version defination found in patch"));
				} else {
					properties.setProperty("version", latestVersion);
				}
			}
		} catch (Exception e) {
			logger.error(e);
		}
		try (OutputStream out = new FileOutputStream(targetFile)) {
			properties.store(out, "");
		}
	}

	/**
	 * Replaces the product's cached content.jar with the one from the latest patch repository. If
	 * there is no patch, or the lookup throws, nothing is changed.
	 */
	private void updateP2Cache() throws MojoFailureException, MojoExecutionException {
		String path = null;
		try {
			String latestPatchVersion = getLatestPatchVersion();
			if (latestPatchVersion != null) {
				path = mojo.getPreparedPatchesMap().get(latestPatchVersion);
			}
		} catch (Exception e) {
			logger.error(e);
		}
		if (path != null) {
			String contentJar = new StringBuilder().append(StringUtils.stripEnd(path, "/"))
					.append("/")
					.append("content.jar")
					.toString();
			File targetFile = new File(mojo.productPath,
					"configuration/talend/studioLite/metadata/updates/content.jar");
			if (targetFile.exists()) {
				// The old file is removed so the transfer always writes a fresh copy.
				targetFile.delete();
			}
			mojo.transferFile(contentJar, targetFile, mojo.getP2UserAndPwd(mojo.getOneP2UpdateUrl()));
		}
	}

	/**
	 * Picks the greatest key by plain String compareTo, in descending order. For example, between
	 * "7.3.2" and "7.3.10" it returns "7.3.2", because '2' is greater than '1' at the first
	 * differing character. An empty map gives null.
	 */
	private String getLatestPatchVersion() throws Exception {
		Optional<String> optional = mojo.getPreparedPatchesMap().keySet().stream()
				.sorted((v1, v2) -> v2.compareTo(v1))
				.findFirst();
		if (optional.isPresent()) {
			return optional.get();
		}
		return null;
	}

	/**
	 * Does nothing when licensePath is null. Credentials are sent only when both user and password
	 * are set, and the password is decrypted first; otherwise the transfer gets null credentials.
	 */
	private void resolveLicense() throws Exception {
		if (mojo.licensePath == null) {
			return;
		}
		File target = new File(mojo.productPath).toPath().resolve("license").toFile();
		if (target.exists()) {
			// Any existing license is always replaced.
			target.delete();
		}
		String[] userAndPwd = null;
		if (mojo.licenseUser != null && mojo.licensePassword != null) {
			userAndPwd = new String[] { mojo.licenseUser, mojo.decrypt("license.remote.password", mojo.licensePassword) };
		}
		logger.info("Resolve license...");
		mojo.transferFile(mojo.licensePath, target, userAndPwd);
	}

	/**
	 * Skipped when the installer already has configuration/config.ini. Otherwise it reads the
	 * bundle list shipped on the classpath, dropping lines that start with "#". Each bundle is
	 * copied as id_version.jar from the origin's plugins folder into the installer's plugins
	 * folder. Each bundle is then unpacked, and finally the shipped installer resources are copied
	 * over the installer folder.
	 */
	private void initP2Plugins() throws Exception {
		if (Paths.get(mojo.p2InstallerPath).resolve("configuration").resolve("config.ini").toFile().exists()) {
			return;
		}
		logger.info("");
		logger.info("Init P2Installer plugins...");
		// use stored file in jar,
		// TODO just store the pure names of files in file instead.
		URL bundlesInfoURL = RunInstall.class.getClassLoader()
				.getResource("org.talend.p2.installer.product/configuration/org.eclipse.equinox.simpleconfigurator/bundles.info");
		List<BundleInfo> bundleList = null;
		try (InputStream in = bundlesInfoURL.openStream()) {
			bundleList = IOUtils.readLines(in, "UTF-8")
					.stream()
					.filter(line -> !line.startsWith("#"))
					.map(BundleInfo::new)
					.collect(Collectors.toList());
		}
		logger.info("Get P2Installer plugins from updatesite...");
		// stripEnd keeps a trailing "/" in the configured path from doubling the separator.
		String targetFolder = StringUtils.stripEnd(mojo.p2InstallerPath, "/") + "/plugins";
		if (isRemoteUpdatesite) {
			String sourcePath = StringUtils.stripEnd(mojo.liteP2Origin, "/") + "/plugins/";
			for (BundleInfo bundleInfo : bundleList) {
				String bundleName = bundleInfo.getBundleId() + "_" + bundleInfo.getBundleVersion() + ".jar";
				String source = sourcePath + bundleName;
				File targetFile = new File(targetFolder).toPath().resolve(bundleName).toFile();
				mojo.transferFile(source, targetFile, mojo.getP2UserAndPwd(mojo.liteP2Origin));
				bundleInfo.setTargetLocation(targetFile);
			}
		} else {
			File sourcePath = new File(mojo.liteP2Origin).toPath().resolve("plugins").toFile();
			for (BundleInfo bundleInfo : bundleList) {
				String bundleName = bundleInfo.getBundleId() + "_" + bundleInfo.getBundleVersion() + ".jar";
				String source = sourcePath.toPath().resolve(bundleName).toString();
				File targetFile = new File(targetFolder).toPath().resolve(bundleName).toFile();
				mojo.transferFile(source, targetFile, mojo.getP2UserAndPwd(mojo.liteP2Origin));
				bundleInfo.setTargetLocation(targetFile);
			}
		}
		// An unpack failure is logged and the loop continues with the next bundle, so one bad
		// bundle does not stop the copy of configuration files.
		bundleList.forEach(bundleInfo -> {
			try {
				bundleInfo.unpack();
			} catch (Exception e) {
				logger.error("Failed to unpack Bundle:" + bundleInfo.getBundleId(), e);
			}
		});
		logger.info("Synchronize P2Installer configuration and p2 files...");
		Utils.copyFromJar("/org.talend.p2.installer.product", Paths.get(mojo.p2InstallerPath));
	}

	private Result resolveFromUpdateSite() throws Exception {
		// check is already installed
		File configIniFile = new File(StringUtils.stripEnd(mojo.productPath, "/") + "/configuration/config.ini");
		if (configIniFile.exists()) { // no check on one by one installation, so here just check config.ini
			logger.info("");
			logger.info("Found existing installation, skipping...");
			return Result.SKIPPED;
		}
		// The cached content.jar is refreshed before either director run starts.
		updateP2Cache();
		// 0. install P2 installer
		preInstall = true; // will use p2installer touchpoint
		new RuntimeExecutor(this).exec();
		// 1. install studio lite
		preInstall = false;
		new RuntimeExecutor(this).exec();
		return Result.SUCCESS;
	}

	/**
	 * Joins the origin and every prepared patch path with commas, each formatted by
	 * Utils.formatUriStr. For example, origin O with patches P1 and P2 gives "O,P1,P2", in the
	 * map's value iteration order.
	 */
	private String getRepositories() throws Exception {
		StringBuilder repositories = new StringBuilder();
		repositories.append(Utils.formatUriStr(mojo.liteP2Origin));
		Collection<String> patches = mojo.getPreparedPatchesMap().values();
		if (patches != null && !patches.isEmpty()) {
			for (String path : patches) {
				repositories.append(",");
				repositories.append(Utils.formatUriStr(path));
			}
		}
		return repositories.toString();
	}
	
	private void cleanInstallation() {
		// cleanDirectory empties each folder but keeps the folder itself. An IOException is only
		// logged, so the installation goes on with whatever remains.
		if (mojo.installerClean) {
			logger.info("");
			logger.info("Cleaning up existing P2Installer and Commandline installation...");
			try {
				File productDir = new File(mojo.productPath);
				if (productDir.exists() && productDir.isDirectory()) {
					FileUtils.cleanDirectory(productDir);
				}
				File p2InstallerDir = new File(mojo.p2InstallerPath);
				if (p2InstallerDir.exists() && p2InstallerDir.isDirectory()) {
					FileUtils.cleanDirectory(p2InstallerDir);
				}
			} catch (IOException e) {
				logger.error(e);
			}
		}
	}

}
