assert new File(basedir, 'build.log').text.contains('talend.studio.p2.base is required.')
