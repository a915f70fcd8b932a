package com.ibm.uclab.csrepl.codestation;

class ArtifactSetAssemblerSourceFactoryImpl
extends ArtifactSetAssemblerSourceFactory {
    // base - all we need
}
